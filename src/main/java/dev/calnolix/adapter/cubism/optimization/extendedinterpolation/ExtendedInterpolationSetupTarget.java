/*
 * Scans a class file once with ASM and collects the problems that decide whether its setup may be
 * woven. Each method gets a visitor that counts static calls to the extension's forced helper. It
 * checks that each call sits in the no-argument instance setup and is directly preceded by the
 * expected four zero-operand instructions. It also counts string constants equal to the bridge's
 * consult property name. After the scan, these counts are compared with the expected number of
 * call sites and with zero woven slots, and the problems come back as an immutable list.
 */
package dev.calnolix.adapter.cubism.optimization.extendedinterpolation;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Anchor check for the extended-interpolation setup hook: the reviewed setup
 * must hold exactly the expected forced {@code setupFormStructure$default}
 * calls with their default arguments, none may sit outside setup, and the
 * class must not carry a consult slot yet.
 */
public final class ExtendedInterpolationSetupTarget {
    public static final String MODEL_SOURCE = "com/live2d/cubism/doc/model/CModelSource";
    public static final String SETUP_METHOD = "setup";
    public static final String SETUP_DESCRIPTOR = "()V";
    public static final String EXTENSION =
            "com/live2d/cubism/doc/model/interpolator/extendedInterpolation/CExtendedInterpolationExtension";
    public static final String FORCED_METHOD = "setupFormStructure$default";
    public static final String FORCED_DESCRIPTOR =
            "(Lcom/live2d/cubism/doc/model/interpolator/extendedInterpolation/CExtendedInterpolationExtension;"
                    + "ZZILjava/lang/Object;)V";

    /**
     * Both the anchored count and the class-wide count must equal this, so a third call anywhere,
     * or one of the two failing its argument check, produces a problem.
     */
    public static final int EXPECTED_CALL_SITES = 2;

    /** ICONST_0, ICONST_0, ICONST_3 (default mask), ACONST_NULL. */
    private static final int[] DEFAULT_ARGUMENTS = {3, 3, 6, 1};

    private ExtendedInterpolationSetupTarget() {
    }

    /**
     * Returns one problem per failed anchor; empty means the class matches the
     * reviewed contract.
     */
    public static List<String> verify(byte[] classFile) {
        Objects.requireNonNull(classFile, "classFile");
        List<String> problems = new ArrayList<>();
        // Single-element arrays let the anonymous visitors change these counters, since they can
        // only capture effectively final locals.
        int[] totalCalls = {0};
        int[] anchoredCalls = {0};
        int[] wovenSlots = {0};

        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                boolean setup = SETUP_METHOD.equals(name) && SETUP_DESCRIPTOR.equals(descriptor);
                // A static setup is reported, but scanning goes on so its calls are still counted.
                if (setup && (access & Opcodes.ACC_STATIC) != 0) {
                    problems.add("setup is static");
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    // Ring buffer of the most recent zero-operand instructions.
                    private final int[] window = new int[DEFAULT_ARGUMENTS.length];
                    // Total zero-operand instructions seen so far; taken modulo the window length
                    // it is the next write position, and it also tells whether four have been seen
                    // yet.
                    private int seen;

                    @Override
                    public void visitLdcInsn(Object value) {
                        // A woven setup loads this property name as a constant, so any such
                        // constant means the class already carries a consult slot.
                        if (ExtendedInterpolationSetupBridge.CONSULT_PROPERTY.equals(value)) {
                            wovenSlots[0]++;
                        }
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        // Instructions with operands arrive through other visit methods and never
                        // enter the window, so it holds the last four zero-operand opcodes in the
                        // order they appeared.
                        window[seen++ % window.length] = opcode;
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc,
                                                boolean isInterface) {
                        boolean forced = opcode == Opcodes.INVOKESTATIC && EXTENSION.equals(owner)
                                && FORCED_METHOD.equals(method) && FORCED_DESCRIPTOR.equals(desc);
                        if (forced) {
                            totalCalls[0]++;
                            if (!setup) {
                                problems.add("forced call outside setup");
                                return;
                            }
                            // Fewer than four zero-operand instructions so far means the window is
                            // not yet full and cannot hold the four default arguments.
                            if (seen < DEFAULT_ARGUMENTS.length) {
                                problems.add("forced call without default arguments");
                                return;
                            }
                            for (int i = 0; i < DEFAULT_ARGUMENTS.length; i++) {
                                // Reads the last four entries oldest first: with seen = 10 and a
                                // window of 4, the indices are 6%4=2, then 3, 0, 1.
                                int actual = window[(seen - DEFAULT_ARGUMENTS.length + i) % window.length];
                                if (actual != DEFAULT_ARGUMENTS[i]) {
                                    problems.add("forced call argument " + i + " is " + actual);
                                    return;
                                }
                            }
                            anchoredCalls[0]++;
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        // Both counts are checked separately: a call outside setup raises only the class-wide
        // count, while a call in setup with wrong arguments lowers only the anchored count.
        if (anchoredCalls[0] != EXPECTED_CALL_SITES) {
            problems.add("anchored call sites " + anchoredCalls[0] + '/' + EXPECTED_CALL_SITES);
        }
        if (totalCalls[0] != EXPECTED_CALL_SITES) {
            problems.add("class-wide forced calls " + totalCalls[0] + '/' + EXPECTED_CALL_SITES);
        }
        if (wovenSlots[0] != 0) {
            problems.add("class already woven (" + wovenSlots[0] + " consult slots)");
        }
        return List.copyOf(problems);
    }
}
