/*
 * Turns one method of a class file into a flat list of string tokens that equals can compare.
 * read() locates the method by owner, name and descriptor and drives a ShapeCollector over its
 * code. The collector appends one token per visited instruction and numbers labels through an
 * identity map, so equal bodies number their labels the same way. constant() and handle() render
 * ldc and invokedynamic operands, and text() Base64-encodes every name so the colon-separated
 * fields cannot run into each other.
 */
package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ConstantDynamic;
import dev.calnolix.agent.shaded.asm.Handle;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.agent.shaded.asm.Type;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The reviewed shape of one method body: its access flags and its instructions as tokens, free of
 * constant-pool order, line numbers, local-variable names and stack map frames. Two class files
 * hold the same method body exactly when their shapes are equal, so a transformer compares the
 * shape read from the verified artifact with the shape of the bytes it is about to rewrite.
 *
 * <p>Tokens, in order: {@code access:<flags>} first, then one per instruction:
 * {@code op:<opcode>}, {@code int:<opcode>:<operand>}, {@code var:<opcode>:<slot>},
 * {@code iinc:<slot>:<increment>}, {@code type:<opcode>:<b64 type>},
 * {@code field:<opcode>:<b64 owner>:<b64 name>:<b64 descriptor>},
 * {@code call:<opcode>:<b64 owner>:<b64 name>:<b64 descriptor>:<interface>},
 * {@code indy:<b64 name>:<b64 descriptor>:<b64 bootstrap>:<b64 arguments>},
 * {@code jump:<opcode>:<label>}, {@code label:<label>}, {@code ldc:<kind>:<b64 value>},
 * {@code table:<min>:<max>:<default>:<labels>}, {@code lookup:<default>:<keys>:<labels>},
 * {@code array:<b64 descriptor>:<dimensions>} and {@code try:<start>:<end>:<handler>:<b64 type>}.
 * Names are Base64 so that the colon separator stays unambiguous. Labels are numbered in the
 * order they are first met; only labels that code refers to appear, since debug information is
 * skipped.
 */
public final class ReviewedMethodShape {
    /**
     * The standard Base64 alphabet holds no ':', ',', ';' or '*', so encoded names never clash
     * with the separators and markers the tokens use.
     */
    private static final Base64.Encoder TEXT = Base64.getEncoder();

    private ReviewedMethodShape() {
    }

    /**
     * Reads the shape of {@code owner.name descriptor} from a class file; null when the class file
     * is another class or has no such method.
     */
    public static List<String> read(byte[] classFile, String owner, String name, String descriptor) {
        Objects.requireNonNull(classFile, "classFile");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(descriptor, "descriptor");
        ClassReader reader = new ClassReader(classFile);
        // A class file for another class is rejected before any method is visited, so a same-named
        // method in a different class cannot yield a shape.
        if (!owner.equals(reader.getClassName())) {
            return null;
        }
        // A one-element array lets the anonymous visitor hand the collector back out, because
        // captured locals must be effectively final.
        ShapeCollector[] found = new ShapeCollector[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String desc, String signature,
                    String[] exceptions) {
                if (!name.equals(method) || !descriptor.equals(desc)) {
                    // Returning null tells ASM to skip that method's code entirely, so only the
                    // target method is tokenized.
                    return null;
                }
                found[0] = new ShapeCollector(access);
                return found[0];
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // The copy is unmodifiable; null means no method with that name and descriptor exists.
        return found[0] == null ? null : List.copyOf(found[0].tokens);
    }

    private static String text(String value) {
        return TEXT.encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static final class ShapeCollector extends MethodVisitor {
        private final List<String> tokens = new ArrayList<>();
        /**
         * Each distinct Label object gets its own number, keyed by reference.
         */
        private final Map<Label, Integer> labels = new IdentityHashMap<>();

        ShapeCollector(int access) {
            super(Opcodes.ASM9);
            tokens.add("access:" + access);
        }

        private int label(Label label) {
            // The new number is the map's size before insertion, so labels get 0, 1, 2 in the
            // order first met; a forward jump to L numbers L early, and L's later label token
            // reuses that number.
            return labels.computeIfAbsent(label, ignored -> labels.size());
        }

        /**
         * Joins label numbers with commas in target order; an empty array yields an empty string.
         */
        private String labels(Label[] targets) {
            StringBuilder joined = new StringBuilder();
            for (Label target : targets) {
                if (!joined.isEmpty()) {
                    joined.append(',');
                }
                joined.append(label(target));
            }
            return joined.toString();
        }

        @Override
        public void visitInsn(int opcode) {
            tokens.add("op:" + opcode);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            tokens.add("int:" + opcode + ":" + operand);
        }

        @Override
        public void visitVarInsn(int opcode, int slot) {
            tokens.add("var:" + opcode + ":" + slot);
        }

        @Override
        public void visitIincInsn(int slot, int increment) {
            tokens.add("iinc:" + slot + ":" + increment);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            tokens.add("type:" + opcode + ":" + text(type));
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            tokens.add("field:" + opcode + ":" + text(owner) + ":" + text(name) + ":" + text(descriptor));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                boolean isInterface) {
            tokens.add("call:" + opcode + ":" + text(owner) + ":" + text(name) + ":" + text(descriptor)
                    + ":" + isInterface);
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap,
                Object... arguments) {
            // Each bootstrap argument is rendered as kind:value and ended with ';', so both the
            // count and the order of arguments stay in the token before the whole list is encoded
            // once more.
            StringBuilder rendered = new StringBuilder();
            for (Object argument : arguments) {
                rendered.append(constant(argument)).append(';');
            }
            tokens.add("indy:" + text(name) + ":" + text(descriptor) + ":" + text(handle(bootstrap))
                    + ":" + text(rendered.toString()));
        }

        @Override
        public void visitJumpInsn(int opcode, Label target) {
            tokens.add("jump:" + opcode + ":" + label(target));
        }

        @Override
        public void visitLabel(Label label) {
            tokens.add("label:" + label(label));
        }

        @Override
        public void visitLdcInsn(Object value) {
            tokens.add("ldc:" + constant(value));
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label fallback, Label... targets) {
            // min, max and the ordered targets together fix which case value lands on which label.
            tokens.add("table:" + min + ":" + max + ":" + label(fallback) + ":" + labels(targets));
        }

        @Override
        public void visitLookupSwitchInsn(Label fallback, int[] keys, Label[] targets) {
            StringBuilder rendered = new StringBuilder();
            for (int key : keys) {
                if (!rendered.isEmpty()) {
                    rendered.append(',');
                }
                rendered.append(key);
            }
            // Keys and labels are two comma lists in the same order, so the i-th key pairs with
            // the i-th label.
            tokens.add("lookup:" + label(fallback) + ":" + rendered + ":" + labels(targets));
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
            tokens.add("array:" + text(descriptor) + ":" + dimensions);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            // A null type marks a catch-any handler, as used for finally blocks, and is written as
            // '*', which no Base64 text can be.
            tokens.add("try:" + label(start) + ":" + label(end) + ":" + label(handler) + ":"
                    + (type == null ? "*" : text(type)));
        }

        /** A constant as {@code <kind>:<b64 value>}. */
        private static String constant(Object value) {
            // Integer, Float, Long and Double fall through to the last line, so the kind is the
            // boxed class's simple name; an ldc of 5 gives "Integer:" followed by the Base64 of
            // "5".
            if (value instanceof String string) {
                return "String:" + text(string);
            }
            if (value instanceof Type type) {
                return "Type:" + text(type.getDescriptor());
            }
            if (value instanceof Handle handle) {
                return "Handle:" + text(handle(handle));
            }
            if (value instanceof ConstantDynamic dynamic) {
                return "Condy:" + text(dynamic.toString());
            }
            return value.getClass().getSimpleName() + ":" + text(String.valueOf(value));
        }

        /**
         * Renders a method handle from its tag, owner, name, descriptor and interface flag, joined
         * by '/'.
         */
        private static String handle(Handle handle) {
            return handle.getTag() + "/" + handle.getOwner() + "/" + handle.getName() + "/"
                    + handle.getDesc() + "/" + handle.isInterface();
        }
    }
}
