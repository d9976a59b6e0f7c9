/*
 * Rewrites one no-argument method of a host class at load time so that each kotlin.Pair it builds
 * is replaced by two local variables, removing the allocation and the getFirst/getSecond calls.
 * The constructor scans a reference copy of the method once. From it, it learns the local slot of
 * each Pair creation in order and the method's local count, and it rejects any Pair use other than
 * NEW, DUP, the two-argument constructor, a store and the two getters. transform accepts the class
 * only from the expected loader and artifact, and only if the method's shape still equals the
 * reference. It then streams the class through Rewrite and refuses the result if any Pair
 * reference survives. Each refusal returns null, which leaves the class unchanged, and records its
 * reason in failure; each success increments matches.
 */
package dev.calnolix.adapter.cubism.optimization.pair;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.TargetClassTable;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Handle;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.agent.shaded.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ReinitPairElisionTransformer implements ClassFileTransformer {
    public static final String OWNER = "com/live2d/cubism/doc/model/CModel";
    public static final String METHOD = "reinitModelInstance_exe";
    public static final String DESCRIPTOR = "()V";
    private static final String PAIR = "kotlin/Pair";
    private static final String PAIR_INIT = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    private static final String PAIR_GETTER = "()Ljava/lang/Object;";
    private static final String GET_FIRST = "getFirst";
    private static final String GET_SECOND = "getSecond";
    /**
     * States of the creation-site matcher used by both plan and Rewrite: a Pair NEW moves IDLE to
     * AWAIT_DUP, the DUP moves to IN_CREATION, the Pair constructor call moves to AWAIT_STORE, and
     * the following ASTORE returns to IDLE.
     */
    private static final int IDLE = 0;
    private static final int AWAIT_DUP = 1;
    private static final int IN_CREATION = 2;
    private static final int AWAIT_STORE = 3;

    private final ClassLoader loader;
    private final Path artifact;
    private final List<String> shape;
    /**
     * Local slot of each Pair creation site in the reviewed method, in bytecode order; Rewrite
     * requires the live method to store into these same slots in the same order.
     */
    private final List<Integer> creationSlots;
    /**
     * The reference method's maxLocals; scratch locals for the two Pair values are numbered upward
     * from here, so they sit past every slot the reference method declares.
     */
    private final int localBase;

    /**
     * Last rejection reason, or null if none has happened yet; a later success does not clear it.
     * Volatile because transform can run on a class-loading thread other than the one that reads
     * it.
     */
    private volatile String failure;
    private volatile int matches;

    /**
     * Fails fast with IllegalArgumentException if the reference lacks the method or plan finds an
     * unsupported Pair use, so a constructed transformer always has at least one creation slot and
     * one getter site.
     */
    public ReinitPairElisionTransformer(ClassLoader loader, Path artifact, byte[] reference) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.artifact = Objects.requireNonNull(artifact, "artifact").toAbsolutePath().normalize();
        shape = ReviewedMethodShape.read(reference, OWNER, METHOD, DESCRIPTOR);
        if (shape == null) {
            throw new IllegalArgumentException("reviewed reinit method absent");
        }
        Plan plan = plan(reference);
        creationSlots = plan.creationSlots();
        localBase = plan.localBase();
    }

    public static Map<String, List<String>> targetClasses() {
        return REVIEWED_CLASSES;
    }

    /**
     * Loaded once during static initialization; targetClasses returns this same map to every
     * caller.
     */
    private static final Map<String, List<String>> REVIEWED_CLASSES =
            TargetClassTable.load("reinit-pair-elision");

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    @Override
    public byte[] transform(Module module, ClassLoader actualLoader, String name, Class<?> type,
                            ProtectionDomain domain, byte[] bytes) {
        // Loaders are compared by identity; any other loader, any other class and a null byte
        // array return null, which keeps the original bytes, and none of them touches failure.
        if (actualLoader != loader || !OWNER.equals(name) || bytes == null) {
            return null;
        }
        try {
            // Both guards run before any rewriting, because the precomputed creation slots and
            // localBase are only valid for a method matching the reference.
            if (!HostCodeSource.matchesArtifact(domain, artifact)) {
                failure = "reinit source mismatch";
                return null;
            }
            if (!shape.equals(ReviewedMethodShape.read(bytes, OWNER, METHOD, DESCRIPTOR))) {
                failure = "reinit method changed";
                return null;
            }
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
            ClassVisitor visitor = new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor,
                                                 String signature, String[] exceptions) {
                    MethodVisitor original = super.visitMethod(access, method, descriptor,
                            signature, exceptions);
                    // Only the method with the reviewed name and descriptor is wrapped in Rewrite;
                    // every other method is copied through unchanged.
                    return METHOD.equals(method) && DESCRIPTOR.equals(descriptor)
                            ? new Rewrite(original, creationSlots, localBase) : original;
                }
            };
            // EXPAND_FRAMES makes the reader deliver stack map frames in uncompressed form to the
            // visitors.
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            byte[] result = writer.toByteArray();
            // Rewrite passes through instructions it does not recognise as part of a Pair
            // sequence, so this scan of the written bytes catches any Pair reference left behind
            // and discards the whole result.
            if (referencesPair(result)) {
                failure = "kotlin.Pair references remain after rewrite";
                return null;
            }
            matches++;
            return result;
        } catch (Exception | LinkageError rejected) {
            failure = rejected.toString();
            return null;
        }
    }

    /**
     * Dry run of the same matcher over the reference method, writing nothing; one-element arrays
     * let the anonymous visitors update shared counters. Example: NEW Pair, DUP, ALOAD 1, ALOAD 2,
     * INVOKESPECIAL <init>, ASTORE 4 adds 4 to the slot list, and a later ALOAD 4 followed by
     * INVOKEVIRTUAL getFirst counts one getter.
     */
    private static Plan plan(byte[] reference) {
        List<Integer> slots = new ArrayList<>();
        // Stays -1 unless visitMaxs is called for the method, which happens only when the method
        // is present and has code.
        final int[] locals = {-1};
        final int[] state = {IDLE};
        final int[] getters = {0};
        ClassVisitor visitor = new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if (!METHOD.equals(name) || !DESCRIPTOR.equals(descriptor)) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        if (PAIR.equals(type)) {
                            // A Pair NEW is accepted only while idle, so a Pair built inside the
                            // arguments of another Pair is rejected, as is any non-NEW type
                            // instruction on Pair, such as a CHECKCAST.
                            if (opcode != Opcodes.NEW || state[0] != IDLE) {
                                throw new IllegalArgumentException("unsupported kotlin.Pair type use");
                            }
                            state[0] = AWAIT_DUP;
                            return;
                        }
                        // Other type instructions are allowed between DUP and the constructor
                        // call, since the arguments may need them, but not right after NEW or
                        // after the constructor.
                        rejectPending("type", state[0]);
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (state[0] == AWAIT_DUP) {
                            if (opcode != Opcodes.DUP) {
                                throw new IllegalArgumentException("kotlin.Pair NEW without DUP");
                            }
                            state[0] = IN_CREATION;
                            return;
                        }
                        rejectPending("insn", state[0]);
                    }

                    @Override
                    public void visitVarInsn(int opcode, int variable) {
                        if (state[0] == AWAIT_STORE) {
                            if (opcode != Opcodes.ASTORE) {
                                throw new IllegalArgumentException("kotlin.Pair init without store");
                            }
                            slots.add(variable);
                            state[0] = IDLE;
                            return;
                        }
                        rejectPending("var", state[0]);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name,
                                                String descriptor, boolean isInterface) {
                        if (state[0] == IN_CREATION) {
                            // While IN_CREATION, calls that compute the constructor arguments are
                            // allowed; the first Pair call must be the two-Object constructor.
                            if (!PAIR.equals(owner)) {
                                return;
                            }
                            if (opcode != Opcodes.INVOKESPECIAL || !"<init>".equals(name)
                                    || !PAIR_INIT.equals(descriptor)) {
                                throw new IllegalArgumentException("unsupported kotlin.Pair constructor");
                            }
                            state[0] = AWAIT_STORE;
                            return;
                        }
                        // Outside a creation, only the two getters may be called on Pair; here
                        // their receiver is not checked, whereas Rewrite requires it to come from
                        // a tracked local.
                        if (PAIR.equals(owner)) {
                            if (opcode != Opcodes.INVOKEVIRTUAL || !PAIR_GETTER.equals(descriptor)
                                    || !(GET_FIRST.equals(name) || GET_SECOND.equals(name))) {
                                throw new IllegalArgumentException("unsupported kotlin.Pair method");
                            }
                            getters[0]++;
                            return;
                        }
                        rejectPending("method", state[0]);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                        if (PAIR.equals(owner)) {
                            throw new IllegalArgumentException("unsupported kotlin.Pair field");
                        }
                        rejectPending("field", state[0]);
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        if (referencesPair(value)) {
                            throw new IllegalArgumentException("unsupported kotlin.Pair constant");
                        }
                        rejectPending("ldc", state[0]);
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        rejectPending("int", state[0]);
                    }

                    @Override
                    public void visitIincInsn(int variable, int increment) {
                        rejectPending("iinc", state[0]);
                    }

                    @Override
                    public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
                        if (descriptor != null && descriptor.contains(PAIR)) {
                            throw new IllegalArgumentException("unsupported kotlin.Pair array");
                        }
                        rejectPending("multiarray", state[0]);
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        // The matcher follows straight-line code only, so a jump or label anywhere
                        // between NEW and the closing store is refused.
                        if (state[0] != IDLE) {
                            throw new IllegalArgumentException("branch inside kotlin.Pair sequence");
                        }
                    }

                    @Override
                    public void visitLabel(Label label) {
                        if (state[0] != IDLE) {
                            throw new IllegalArgumentException("label inside kotlin.Pair sequence");
                        }
                    }

                    @Override
                    public void visitMaxs(int stack, int maxLocals) {
                        // This count becomes localBase for Rewrite's scratch slots.
                        locals[0] = maxLocals;
                    }

                    @Override
                    public void visitEnd() {
                        // Runs only when the method was visited; a sequence left open, no creation
                        // site, or no getter each make the reference unusable.
                        if (state[0] != IDLE) {
                            throw new IllegalArgumentException("unterminated kotlin.Pair sequence");
                        }
                        if (slots.isEmpty()) {
                            throw new IllegalArgumentException("no kotlin.Pair creation site");
                        }
                        if (getters[0] == 0) {
                            throw new IllegalArgumentException("no kotlin.Pair getter site");
                        }
                    }
                };
            }
        };
        // SKIP_DEBUG drops line-number and local-variable entries and SKIP_FRAMES drops stack map
        // frames, so the matcher sees only instructions and the labels they need.
        new ClassReader(reference).accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // Reached when visitMaxs never ran, for instance when the method is absent or has no code.
        if (locals[0] < 0) {
            throw new IllegalArgumentException("reviewed reinit method has no code");
        }
        // List.copyOf yields an unmodifiable list, so Rewrite instances share the slot list
        // without being able to change it.
        return new Plan(List.copyOf(slots), locals[0]);
    }

    /**
     * IN_CREATION passes because argument-building instructions may sit between DUP and the
     * constructor call; AWAIT_DUP and AWAIT_STORE mean the next instruction had to be the DUP or
     * the ASTORE.
     */
    private static void rejectPending(String where, int state) {
        if (state == AWAIT_DUP) {
            throw new IllegalArgumentException("kotlin.Pair NEW without DUP before " + where);
        }
        if (state == AWAIT_STORE) {
            throw new IllegalArgumentException("kotlin.Pair init without store before " + where);
        }
    }

    /**
     * Scans only the reviewed method of the given class bytes and reports any Pair type, field,
     * method, constant, multi-dimensional array or invokedynamic reference; the scan runs to the
     * end even after a hit.
     */
    private static boolean referencesPair(byte[] bytes) {
        final boolean[] found = {false};
        ClassVisitor visitor = new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if (!METHOD.equals(name) || !DESCRIPTOR.equals(descriptor)) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        if (PAIR.equals(type)) {
                            found[0] = true;
                        }
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String fieldOwner, String fieldName,
                                               String fieldDescriptor) {
                        if (PAIR.equals(fieldOwner)) {
                            found[0] = true;
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String methodOwner, String methodName,
                                                String methodDescriptor, boolean isInterface) {
                        if (PAIR.equals(methodOwner)) {
                            found[0] = true;
                        }
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        if (referencesPair(value)) {
                            found[0] = true;
                        }
                    }

                    @Override
                    public void visitMultiANewArrayInsn(String elementDescriptor, int dimensions) {
                        if (elementDescriptor != null && elementDescriptor.contains(PAIR)) {
                            found[0] = true;
                        }
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String dynamicName, String dynamicDescriptor,
                                                       Handle bootstrap, Object... arguments) {
                        // The dynamic descriptor is matched as a substring, so Pair in any
                        // parameter or return type counts.
                        if (dynamicDescriptor.contains(PAIR)
                                || bootstrap != null && PAIR.equals(bootstrap.getOwner())) {
                            found[0] = true;
                        }
                        for (Object argument : arguments) {
                            if (referencesPair(argument)) {
                                found[0] = true;
                            }
                        }
                    }
                };
            }
        };
        new ClassReader(bytes).accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    /**
     * A Type constant matches when Pair appears anywhere in its descriptor, which covers arrays
     * and method types; a Handle matches only on its owner, and any other constant never matches.
     */
    private static boolean referencesPair(Object value) {
        if (value instanceof Type type) {
            return type.getDescriptor().contains(PAIR);
        }
        if (value instanceof Handle handle) {
            return PAIR.equals(handle.getOwner());
        }
        return false;
    }

    /**
     * Single pass over the method. It drops NEW and DUP and parks the two constructor values in
     * scratch locals. It drops the ASTORE of each creation and each ALOAD of an elided Pair local,
     * then turns the following getter call into an ALOAD of the matching scratch slot.
     */
    private static final class Rewrite extends MethodVisitor {
        private final List<Integer> creationSlots;
        private final int localBase;
        /**
         * Maps each tracked Pair local to its {first, second} scratch slots; a copy made by ALOAD
         * then ASTORE maps the target local to the same array instance.
         */
        private final Map<Integer, int[]> valueSlots = new HashMap<>();
        /**
         * Locals currently standing for an elided Pair; an ALOAD from one of these is suppressed.
         */
        private final Set<Integer> pairLocals = new HashSet<>();
        /**
         * Number of scratch pairs handed out so far; each one uses two slots.
         */
        private int allocatedPairs;
        /**
         * Index into creationSlots of the next creation site expected.
         */
        private int creationIndex;
        private int state = IDLE;
        /**
         * Local whose ALOAD was just suppressed, or -1; the next instruction decides how that
         * missing reference is consumed.
         */
        private int pendingLoad = -1;

        Rewrite(MethodVisitor delegate, List<Integer> creationSlots, int localBase) {
            super(Opcodes.ASM9, delegate);
            this.creationSlots = creationSlots;
            this.localBase = localBase;
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            // The NEW is swallowed, and once the DUP is swallowed too, only the two constructor
            // arguments reach the operand stack.
            if (PAIR.equals(type)) {
                if (opcode != Opcodes.NEW || state != IDLE || pendingLoad >= 0) {
                    throw new IllegalStateException("unexpected kotlin.Pair allocation");
                }
                state = AWAIT_DUP;
                return;
            }
            rejectPending("type");
            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitInsn(int opcode) {
            if (state == AWAIT_DUP) {
                if (opcode != Opcodes.DUP) {
                    throw new IllegalStateException("kotlin.Pair NEW without DUP");
                }
                state = IN_CREATION;
                return;
            }
            rejectPending("insn");
            // A suppressed load may only be followed by NOP, which is emitted and keeps the load
            // pending; any other zero-operand instruction would consume a reference that is no
            // longer on the stack.
            if (pendingLoad >= 0) {
                if (opcode != Opcodes.NOP) {
                    throw new IllegalStateException("kotlin.Pair escaped through an instruction consumer");
                }
                super.visitInsn(opcode);
                return;
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitVarInsn(int opcode, int variable) {
            // Only an ASTORE into the next reviewed slot closes a creation; it is dropped because
            // no Pair reference exists, and valueSlots already maps that slot to the scratch
            // values.
            if (state == AWAIT_STORE) {
                if (opcode != Opcodes.ASTORE || variable != creationSlots.get(creationIndex)) {
                    throw new IllegalStateException("kotlin.Pair store does not match the reviewed site");
                }
                pairLocals.add(variable);
                creationIndex++;
                state = IDLE;
                return;
            }
            rejectPending("var");
            // An ALOAD of a Pair local followed by ASTORE is a copy: both are dropped and the
            // target shares the source's scratch array. Example: with localBase 5, ALOAD 2 then
            // ASTORE 3 makes local 3 map to the same {5, 6} as local 2.
            if (pendingLoad >= 0) {
                if (opcode != Opcodes.ASTORE) {
                    throw new IllegalStateException("kotlin.Pair escaped through a local consumer");
                }
                int[] slots = valueSlots.get(pendingLoad);
                if (slots == null) {
                    throw new IllegalStateException("kotlin.Pair local has no scratch values");
                }
                valueSlots.put(variable, slots);
                pairLocals.add(variable);
                pendingLoad = -1;
                return;
            }
            // The load is withheld here and resolved by the next instruction.
            if (opcode == Opcodes.ALOAD && pairLocals.contains(variable)) {
                pendingLoad = variable;
                return;
            }
            // Storing any other value into a tracked local ends its tracking, so later loads from
            // it are emitted as written.
            if (opcode == Opcodes.ASTORE) {
                pairLocals.remove(variable);
                valueSlots.remove(variable);
            }
            super.visitVarInsn(opcode, variable);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                                    boolean isInterface) {
            // Calls made while building the constructor arguments pass through unchanged.
            if (state == IN_CREATION) {
                if (!PAIR.equals(owner)) {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                    return;
                }
                if (opcode != Opcodes.INVOKESPECIAL || !"<init>".equals(name)
                        || !PAIR_INIT.equals(descriptor)) {
                    throw new IllegalStateException("unexpected kotlin.Pair constructor");
                }
                // Reusing a slot that is still tracked, and not shared with a copy, gives back the
                // same scratch pair. A new creation into that local therefore overwrites the values
                // of the previous one.
                int[] slots = valueSlots(creationSlots.get(creationIndex));
                // Move both constructor arguments into scratch locals past the method's own locals:
                // the first value goes to slots[0], the second to slots[1].
                super.visitInsn(Opcodes.SWAP);
                super.visitVarInsn(Opcodes.ASTORE, slots[0]);
                super.visitVarInsn(Opcodes.ASTORE, slots[1]);
                state = AWAIT_STORE;
                return;
            }
            rejectPending("method");
            // A suppressed load must feed a getter directly; the call becomes an ALOAD of slots[0]
            // for getFirst or slots[1] for getSecond, which hold the values the constructor
            // stored.
            if (pendingLoad >= 0) {
                if (!PAIR.equals(owner) || opcode != Opcodes.INVOKEVIRTUAL
                        || !PAIR_GETTER.equals(descriptor)
                        || !GET_FIRST.equals(name) && !GET_SECOND.equals(name)) {
                    throw new IllegalStateException("kotlin.Pair escaped through a method consumer");
                }
                int[] slots = valueSlots.get(pendingLoad);
                if (slots == null) {
                    throw new IllegalStateException("kotlin.Pair local has no scratch values");
                }
                super.visitVarInsn(Opcodes.ALOAD, GET_FIRST.equals(name) ? slots[0] : slots[1]);
                pendingLoad = -1;
                return;
            }
            // A getter whose receiver was not a suppressed load of a tracked local cannot be
            // rewritten.
            if (PAIR.equals(owner)) {
                throw new IllegalStateException("unsupported kotlin.Pair method");
            }
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            if (PAIR.equals(owner)) {
                throw new IllegalStateException("unsupported kotlin.Pair field");
            }
            rejectPending("field");
            rejectPendingLoad("field");
            super.visitFieldInsn(opcode, owner, name, descriptor);
        }

        @Override
        public void visitLdcInsn(Object value) {
            if (referencesPair(value)) {
                throw new IllegalStateException("unsupported kotlin.Pair constant");
            }
            rejectPending("ldc");
            rejectPendingLoad("ldc");
            super.visitLdcInsn(value);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            rejectPending("int");
            rejectPendingLoad("int");
            super.visitIntInsn(opcode, operand);
        }

        @Override
        public void visitIincInsn(int variable, int increment) {
            rejectPending("iinc");
            rejectPendingLoad("iinc");
            super.visitIincInsn(variable, increment);
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
            if (descriptor != null && descriptor.contains(PAIR)) {
                throw new IllegalStateException("unsupported kotlin.Pair array");
            }
            rejectPending("multiarray");
            rejectPendingLoad("multiarray");
            super.visitMultiANewArrayInsn(descriptor, dimensions);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            // Also refused while a load is pending, since the dropped reference would otherwise
            // have to be carried across the branch.
            if (state != IDLE || pendingLoad >= 0) {
                throw new IllegalStateException("branch inside kotlin.Pair sequence");
            }
            super.visitJumpInsn(opcode, label);
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label fallback, Label... labels) {
            if (state != IDLE || pendingLoad >= 0) {
                throw new IllegalStateException("switch inside kotlin.Pair sequence");
            }
            super.visitTableSwitchInsn(min, max, fallback, labels);
        }

        @Override
        public void visitLookupSwitchInsn(Label fallback, int[] keys, Label[] labels) {
            if (state != IDLE || pendingLoad >= 0) {
                throw new IllegalStateException("switch inside kotlin.Pair sequence");
            }
            super.visitLookupSwitchInsn(fallback, keys, labels);
        }

        @Override
        public void visitLabel(Label label) {
            if (state != IDLE || pendingLoad >= 0) {
                throw new IllegalStateException("label inside kotlin.Pair sequence");
            }
            super.visitLabel(label);
        }

        @Override
        public void visitEnd() {
            // Every reviewed creation slot must have been consumed once and in order, so a live
            // method with fewer creation sites than the reference is rejected as well.
            if (state != IDLE || pendingLoad >= 0 || creationIndex != creationSlots.size()) {
                throw new IllegalStateException("kotlin.Pair rewrite did not consume every reviewed site");
            }
            super.visitEnd();
        }

        /**
         * Numbering example: with localBase 5, the first Pair local gets slots 5 and 6 and the
         * next gets 7 and 8. Copies take no slots of their own, and slots are never handed out
         * twice.
         */
        private int[] valueSlots(int pairLocal) {
            int[] existing = valueSlots.get(pairLocal);
            // Collections.frequency compares with equals, which for arrays means identity, so this
            // counts the locals sharing this exact array. An array is reused only when no copy
            // shares it; otherwise new values here would change what the copy reads. Example: with
            // localBase 5, locals 2 and 3 share {5, 6}, so a new creation into local 2 gets {7, 8}
            // and local 3 keeps {5, 6}.
            if (existing != null && Collections.frequency(valueSlots.values(), existing) == 1) {
                return existing;
            }
            // The base is read before allocatedPairs is incremented, so the first allocation
            // starts exactly at localBase.
            int base = localBase + 2 * allocatedPairs++;
            int[] created = {base, base + 1};
            valueSlots.put(pairLocal, created);
            return created;
        }

        private void rejectPending(String where) {
            if (state == AWAIT_DUP) {
                throw new IllegalStateException("kotlin.Pair NEW without DUP before " + where);
            }
            if (state == AWAIT_STORE) {
                throw new IllegalStateException("kotlin.Pair init without store before " + where);
            }
        }

        private void rejectPendingLoad(String where) {
            if (pendingLoad >= 0) {
                throw new IllegalStateException("kotlin.Pair escaped through a " + where + " consumer");
            }
        }
    }

    /**
     * Result of plan: the reviewed creation slots in order and the reference method's maxLocals.
     */
    private record Plan(List<Integer> creationSlots, int localBase) {
    }
}
