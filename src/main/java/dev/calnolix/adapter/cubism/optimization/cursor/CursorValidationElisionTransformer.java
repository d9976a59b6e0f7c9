/*
 * Rewrites the JDK's java.awt.Container and java.awt.Component class bytes as they load or are
 * redefined, so that cursor work can be skipped or observed through values held in named slots.
 * The constructor records the shapes of five reviewed methods from reference class bytes.
 * transform rewrites a class only when the class comes from the JDK boot or platform loader, every
 * target method's current shape equals its reference, and the expected number of sites was
 * patched. Container gets a guard around updateCursorImmediately() in validate() and an early null
 * return in getMousePosition(boolean), while Component's setCursor, show and hide run a slot
 * Runnable on entry. Each rejection leaves the class unchanged and records its reason in failure;
 * matches and sites count only successful rewrites.
 */
package dev.calnolix.adapter.cubism.optimization.cursor;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.SlotBridgeEmitter;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;

public final class CursorValidationElisionTransformer implements ClassFileTransformer {
    private static final String BOOLEAN_SUPPLIER = "java/util/function/BooleanSupplier";
    private static final String PREDICATE = "java/util/function/Predicate";
    private static final String RUNNABLE = "java/lang/Runnable";
    private static final String ACCESS_PREFIX = "access:";
    /**
     * The total for Container is the updateCursorImmediately() calls found in validate() plus the
     * single guard in getMousePosition(boolean), so any other number of calls in validate()
     * rejects the rewrite.
     */
    private static final int EXPECTED_CONTAINER_SITES = 2;
    /**
     * One entry hook each in setCursor, show and hide.
     */
    private static final int EXPECTED_COMPONENT_SITES = 3;

    /**
     * Each shape is a list whose first row is an "access:" header and whose remaining rows are
     * compared verbatim with the loaded class by matchesJrtShape.
     */
    private final List<String> validateShape;
    private final List<String> mousePositionShape;
    private final List<String> setCursorShape;
    private final List<String> showShape;
    private final List<String> hideShape;

    /**
     * Holds the last rejection reason; each later rejection overwrites it, and a successful
     * rewrite leaves it as it was. The volatile fields are written on the transforming thread and
     * read through the accessors.
     */
    private volatile String failure;
    /**
     * For example, after only Container is rewritten, matches is 1 and sites is 2; after both
     * owners are rewritten, they are 2 and 5.
     */
    private volatile int matches;
    private volatile int sites;

    /**
     * Null arrays throw NullPointerException, and any reviewed method missing from the references
     * throws IllegalArgumentException, so a constructed instance always holds five non-null
     * expected shapes.
     */
    public CursorValidationElisionTransformer(byte[] containerReference, byte[] componentReference) {
        Objects.requireNonNull(containerReference, "containerReference");
        Objects.requireNonNull(componentReference, "componentReference");
        validateShape = ReviewedMethodShape.read(
                containerReference,
                "java/awt/Container",
                "validate",
                "()V");
        mousePositionShape = ReviewedMethodShape.read(
                containerReference,
                "java/awt/Container",
                "getMousePosition",
                "(Z)Ljava/awt/Point;");
        setCursorShape = ReviewedMethodShape.read(
                componentReference,
                "java/awt/Component",
                "setCursor",
                "(Ljava/awt/Cursor;)V");
        showShape = ReviewedMethodShape.read(
                componentReference,
                "java/awt/Component",
                "show",
                "()V");
        hideShape = ReviewedMethodShape.read(
                componentReference,
                "java/awt/Component",
                "hide",
                "()V");
        if (validateShape == null || mousePositionShape == null
                || setCursorShape == null || showShape == null
                || hideShape == null) {
            throw new IllegalArgumentException(
                    "reviewed AWT cursor methods absent from JRT reference");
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
            ClassLoader loader,
            String internalName,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] currentClass) {
        // Only the two reviewed owners enter rewriting.
        if (currentClass == null || !("java/awt/Container".equals(internalName)
                || "java/awt/Component".equals(internalName))) {
            // A null return tells the instrumentation that the class is unchanged, so every early
            // exit keeps the original JDK bytes.
            return null;
        }
        // AWT-named classes not loaded from the JDK are left untouched and recorded as a failure.
        if (!HostCodeSource.isJdkBootOrPlatform(loader, protectionDomain)) {
            failure = "non-JDK loader or code source for " + internalName;
            return null;
        }
        try {
            return "java/awt/Container".equals(internalName)
                    ? rewriteContainer(currentClass)
                    : rewriteComponent(currentClass);
        } catch (Exception | LinkageError rejected) {
            // Exceptions and linkage errors from reading, visiting or writing become a recorded
            // failure instead of escaping the transformer.
            failure = rejected.toString();
            return null;
        }
    }

    /**
     * The shape check runs before any visiting, so a JDK whose bodies differ from the references
     * is never rewritten. A missing method gives a null current shape, which also fails the check.
     */
    private byte[] rewriteContainer(byte[] current) {
        var currentValidate = ReviewedMethodShape.read(
                current,
                "java/awt/Container",
                "validate",
                "()V");
        var currentMousePosition = ReviewedMethodShape.read(
                current,
                "java/awt/Container",
                "getMousePosition",
                "(Z)Ljava/awt/Point;");
        // Target methods must match the reviewed JRT bodies.
        if (!matchesJrtShape(validateShape, currentValidate)
                || !matchesJrtShape(mousePositionShape, currentMousePosition)) {
            failure = "Container method shape mismatch";
            return null;
        }
        var reader = new ClassReader(current);
        var writer = HostClassWriters.newFrameWriter(reader, ClassLoader.getPlatformClassLoader());
        // A one-element array lets the anonymous visitors increment a count that this method reads
        // afterwards.
        int[] localSites = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                // Every method is forwarded to the writer first, and the wrappers sit in front of
                // that downstream visitor, so instructions they do not match pass through
                // unchanged.
                var downstream = super.visitMethod(
                        access,
                        name,
                        descriptor,
                        signature,
                        exceptions);
                if ("validate".equals(name) && "()V".equals(descriptor)) {
                    return wrapValidate(downstream, localSites);
                }
                if ("getMousePosition".equals(name) && "(Z)Ljava/awt/Point;".equals(descriptor)) {
                    return wrapGetMousePosition(downstream, localSites);
                }
                return downstream;
            }
        }, ClassReader.EXPAND_FRAMES);
        // Each reviewed container site must be patched exactly once.
        if (localSites[0] != EXPECTED_CONTAINER_SITES) {
            failure = "Container site count mismatch: " + localSites[0];
            return null;
        }
        // The counters change only after the site count is confirmed, so a rejected class adds
        // nothing to them.
        matches++;
        sites += localSites[0];
        return writer.toByteArray();
    }

    private byte[] rewriteComponent(byte[] current) {
        var currentSetCursor = ReviewedMethodShape.read(
                current,
                "java/awt/Component",
                "setCursor",
                "(Ljava/awt/Cursor;)V");
        var currentShow = ReviewedMethodShape.read(
                current,
                "java/awt/Component",
                "show",
                "()V");
        var currentHide = ReviewedMethodShape.read(
                current,
                "java/awt/Component",
                "hide",
                "()V");
        // Target methods must match the reviewed JRT bodies.
        if (!matchesJrtShape(setCursorShape, currentSetCursor)
                || !matchesJrtShape(showShape, currentShow)
                || !matchesJrtShape(hideShape, currentHide)) {
            failure = "Component method shape mismatch";
            return null;
        }
        var reader = new ClassReader(current);
        var writer = HostClassWriters.newFrameWriter(reader, ClassLoader.getPlatformClassLoader());
        int[] localSites = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                var downstream = super.visitMethod(
                        access,
                        name,
                        descriptor,
                        signature,
                        exceptions);
                boolean setCursor = "setCursor".equals(name)
                        && "(Ljava/awt/Cursor;)V".equals(descriptor);
                boolean show = "show".equals(name) && "()V".equals(descriptor);
                boolean hide = "hide".equals(name) && "()V".equals(descriptor);
                if (!setCursor && !show && !hide) {
                    return downstream;
                }
                // The count goes up once per matched method, because wrapDirtyNotifier inserts one
                // hook at the start of the method's code.
                localSites[0]++;
                return wrapDirtyNotifier(downstream);
            }
        }, ClassReader.EXPAND_FRAMES);
        // Each reviewed component mutation must be patched exactly once.
        if (localSites[0] != EXPECTED_COMPONENT_SITES) {
            failure = "Component site count mismatch: " + localSites[0];
            return null;
        }
        matches++;
        sites += localSites[0];
        return writer.toByteArray();
    }

    private static MethodVisitor wrapValidate(
            MethodVisitor downstream, int[] sites) {
        return new MethodVisitor(Opcodes.ASM9, downstream) {
            @Override
            public void visitMethodInsn(
                    int opcode, String owner, String name,
                    String descriptor, boolean isInterface) {
                // Guard updateCursorImmediately() with the slot's BooleanSupplier; without one, call it as before.
                if (opcode == Opcodes.INVOKEVIRTUAL
                        && "java/awt/Container".equals(owner)
                        && "updateCursorImmediately".equals(name)
                        && "()V".equals(descriptor)) {
                    sites[0]++;
                    // emitGetSlot writes straight to mv, the downstream visitor, so the
                    // slot-loading instructions do not pass back through this visitor's own
                    // overrides.
                    SlotBridgeEmitter.emitGetSlot(mv, "calnolix.cursor-elision.validate");
                    super.visitInsn(Opcodes.DUP);
                    super.visitTypeInsn(Opcodes.INSTANCEOF, BOOLEAN_SUPPLIER);
                    var fallback = new Label();
                    var callOriginal = new Label();
                    var done = new Label();
                    // Stack trace, starting from the receiver the original call expects: [recv]
                    // becomes [recv, s, flag] after DUP and INSTANCEOF. A value that is not a
                    // BooleanSupplier, including null, jumps to fallback, pops s and makes the
                    // original call.
                    super.visitJumpInsn(Opcodes.IFEQ, fallback);
                    super.visitTypeInsn(Opcodes.CHECKCAST, BOOLEAN_SUPPLIER);
                    super.visitMethodInsn(
                            Opcodes.INVOKEINTERFACE,
                            BOOLEAN_SUPPLIER,
                            "getAsBoolean",
                            "()Z",
                            true);
                    // getAsBoolean returning true leaves [recv] for the original call. Returning
                    // false pops the receiver and jumps past the call, so every path reaches done
                    // with the receiver consumed, just as in the unpatched method.
                    super.visitJumpInsn(Opcodes.IFNE, callOriginal);
                    super.visitInsn(Opcodes.POP);
                    super.visitJumpInsn(Opcodes.GOTO, done);
                    super.visitLabel(fallback);
                    super.visitInsn(Opcodes.POP);
                    super.visitLabel(callOriginal);
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                    super.visitLabel(done);
                    return;
                }
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }
        };
    }

    private static MethodVisitor wrapGetMousePosition(
            MethodVisitor downstream, int[] sites) {
        return new MethodVisitor(Opcodes.ASM9, downstream) {
            // The flag limits the guard to the first matching NEW, so getMousePosition contributes
            // exactly one site however many nested Container classes it creates.
            private boolean injected;

            @Override
            public void visitTypeInsn(int opcode, String type) {
                // Before the first nested Container class is created, return null when the slot's Predicate accepts this container.
                if (!injected && opcode == Opcodes.NEW
                        && type.startsWith("java/awt/Container$")) {
                    injected = true;
                    sites[0]++;
                    SlotBridgeEmitter.emitGetSlot(mv, "calnolix.cursor-elision.outside");
                    super.visitInsn(Opcodes.DUP);
                    super.visitTypeInsn(Opcodes.INSTANCEOF, PREDICATE);
                    var fallback = new Label();
                    var proceed = new Label();
                    super.visitJumpInsn(Opcodes.IFEQ, fallback);
                    super.visitTypeInsn(Opcodes.CHECKCAST, PREDICATE);
                    // ALOAD 0 passes this container to test. A true result returns null at once; a
                    // false result reaches proceed with nothing added to the stack. A value that
                    // is not a Predicate, including null, is popped at fallback, and the method
                    // carries on as before.
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                    super.visitMethodInsn(
                            Opcodes.INVOKEINTERFACE,
                            PREDICATE,
                            "test",
                            "(Ljava/lang/Object;)Z",
                            true);
                    super.visitJumpInsn(Opcodes.IFEQ, proceed);
                    super.visitInsn(Opcodes.ACONST_NULL);
                    super.visitInsn(Opcodes.ARETURN);
                    super.visitLabel(fallback);
                    super.visitInsn(Opcodes.POP);
                    super.visitLabel(proceed);
                }
                // The original NEW is always emitted after the guard, so the rest of the method is
                // unchanged.
                super.visitTypeInsn(opcode, type);
            }
        };
    }

    private static MethodVisitor wrapDirtyNotifier(MethodVisitor downstream) {
        return new MethodVisitor(Opcodes.ASM9, downstream) {
            @Override
            public void visitCode() {
                // The hook is emitted after visitCode, making it the first code of setCursor, show
                // and hide, ahead of their original logic.
                super.visitCode();
                SlotBridgeEmitter.emitGetSlot(mv, "calnolix.cursor-elision.dirty");
                super.visitInsn(Opcodes.DUP);
                super.visitTypeInsn(Opcodes.INSTANCEOF, RUNNABLE);
                var skip = new Label();
                var done = new Label();
                // A Runnable is cast and run, leaving an empty stack. Any other value, including
                // null, is popped at skip. Both paths meet at done with nothing left over.
                super.visitJumpInsn(Opcodes.IFEQ, skip);
                super.visitTypeInsn(Opcodes.CHECKCAST, RUNNABLE);
                super.visitMethodInsn(
                        Opcodes.INVOKEINTERFACE,
                        RUNNABLE,
                        "run",
                        "()V",
                        true);
                super.visitJumpInsn(Opcodes.GOTO, done);
                super.visitLabel(skip);
                super.visitInsn(Opcodes.POP);
                super.visitLabel(done);
            }
        };
    }

    /**
     * expected is never null here, because the constructor rejects missing reference shapes. A
     * null actual means the method is absent from the loaded class.
     */
    private static boolean matchesJrtShape(
            List<String> expected, List<String> actual) {
        // The shapes must have the same number of rows.
        if (actual == null || actual.size() != expected.size()) {
            return false;
        }
        int expectedAccess = parseAccessFlags(expected.get(0));
        int actualAccess = parseAccessFlags(actual.get(0));
        // Access flags are compared with the 0x20000 bit ignored.
        if (expectedAccess < 0 || actualAccess < 0
                || (expectedAccess & ~0x20_000)
                        != (actualAccess & ~0x20_000)) {
            return false;
        }
        // All rows after the access header must be equal.
        return expected.subList(1, expected.size()).equals(
                actual.subList(1, actual.size()));
    }

    /**
     * Returns -1 for any malformed header, such as "version:1", "access:" or "access:x". A parsed
     * negative value is rejected by the caller in the same way.
     */
    private static int parseAccessFlags(String row) {
        if (!row.startsWith(ACCESS_PREFIX)) {
            return -1;
        }
        try {
            return Integer.parseInt(row.substring(ACCESS_PREFIX.length()));
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }
}
