/*
 * Describes which host artifacts the mesh setup elision may touch and checks a tokenized method
 * shape against the expected call sequence. REFRESHES lists nine buffer refreshes. reviewedCalls
 * expands them, after two leading calls, into the exact ordered call list that
 * hasReviewedSetupShape compares parsed call tokens against. TARGETS pairs each reviewed digest
 * that has a version with that version, and of looks a digest up there. Static fields depend on
 * declaration order: REFRESHES must be initialized before BUFFER_GETTERS and REVIEWED_CALLS read
 * it.
 */
package dev.calnolix.adapter.cubism.optimization.meshsetup;

import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A reviewed host artifact and its version; TARGETS builds these only from reviewed digests,
 * though the public constructor accepts any non-null pair.
 */
public record SkippedFrameMeshSetupElisionTarget(HostArtifactDigest digest, String version) {
    /**
     * The patched method's owner, name and descriptor plus related member names, in JVM internal
     * form; bytecode is matched against these strings, so they must equal the host class file's
     * spelling exactly.
     */
    public static final String OWNER = "com/live2d/graphics3d/mesh/GMesh2";
    public static final String METHOD = "setup";
    public static final String DESCRIPTOR = "(Lcom/live2d/graphics3d/a;)V";
    public static final String BASE_OWNER = "com/live2d/graphics3d/mesh/a/a";
    public static final String FRAME_OWNER = "com/live2d/graphics3d/a";
    public static final String FRAME_METHOD = "a";
    public static final String FRAME_DESCRIPTOR = "()Lcom/jogamp/opengl/GL3;";
    public static final String NAME_METHOD = "i";
    public static final String NAME_DESCRIPTOR = "()Ljava/nio/IntBuffer;";
    public static final String DIRTY_METHOD = "k";
    public static final String DIRTY_DESCRIPTOR = "()Z";

    /**
     * Members of the other calls expected in setup; REFRESH_METHOD is shared by both buffer
     * owners, which are told apart by descriptor.
     */
    private static final String INTRINSICS_OWNER = "kotlin/jvm/internal/Intrinsics";
    private static final String INTRINSICS_METHOD = "checkNotNullParameter";
    private static final String INTRINSICS_DESCRIPTOR =
            "(Ljava/lang/Object;Ljava/lang/String;)V";
    private static final String FLOAT_BUFFER_OWNER = "com/live2d/graphics3d/mesh/a/b";
    private static final String INDEX_BUFFER_OWNER = "com/live2d/graphics3d/mesh/a/c";
    private static final String REFRESH_METHOD = "a";
    private static final String FLOAT_REFRESH_DESCRIPTOR = "([F)V";
    private static final String INDEX_REFRESH_DESCRIPTOR = "([I)V";
    private static final String FLOAT_GETTER_DESCRIPTOR = "()Lcom/live2d/graphics3d/mesh/a/b;";
    private static final String INDEX_GETTER_DESCRIPTOR = "()Lcom/live2d/graphics3d/mesh/a/c;";

    /**
     * Token grammar of a method shape: the first token must be the access token and the last the
     * return token, calls look like call:opcode:owner:name:descriptor:interface with Base64 text
     * fields, and operands start with var: or ldc:.
     */
    private static final String REVIEWED_ACCESS_TOKEN = "access:1";
    private static final String RETURN_TOKEN = "op:177";
    private static final String CALL_PREFIX = "call:";
    private static final List<String> OPERAND_PREFIXES = List.of("var:", "ldc:");
    private static final String TOKEN_SEPARATOR = ":";
    /**
     * Field positions in a split call token; index 0 holds the call prefix itself.
     */
    private static final int CALL_TOKEN_FIELDS = 6;
    private static final int CALL_OPCODE_INDEX = 1;
    private static final int CALL_OWNER_INDEX = 2;
    private static final int CALL_METHOD_INDEX = 3;
    private static final int CALL_DESCRIPTOR_INDEX = 4;
    private static final int CALL_INTERFACE_INDEX = 5;
    /**
     * An access token, a return token and at least one body token; shorter lists are rejected up
     * front.
     */
    private static final int MINIMUM_SHAPE_TOKENS = 3;

    /**
     * Order matters: each entry yields three consecutive expected calls, so a shape matches only
     * if the host refreshes the buffers in exactly this sequence. getColors32Buffer and
     * getIndicesBuffer use the int-array buffer owner, and the other seven use the float-array
     * owner.
     */
    private static final List<Refresh> REFRESHES = List.of(
            new Refresh(
                    "getPositionsBuffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getPositions",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getNormalsBuffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getNormals",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getUvsBuffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getUvs",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getUvs2Buffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getUvs2",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getUvs3Buffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getUvs3",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getColors32Buffer",
                    INDEX_GETTER_DESCRIPTOR,
                    "getColors32",
                    "()[I",
                    INDEX_BUFFER_OWNER,
                    INDEX_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getColorsBuffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getColors",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getAlphaBuffer",
                    FLOAT_GETTER_DESCRIPTOR,
                    "getAlphas",
                    "()[F",
                    FLOAT_BUFFER_OWNER,
                    FLOAT_REFRESH_DESCRIPTOR),
            new Refresh(
                    "getIndicesBuffer",
                    INDEX_GETTER_DESCRIPTOR,
                    "getIndices",
                    "()[I",
                    INDEX_BUFFER_OWNER,
                    INDEX_REFRESH_DESCRIPTOR));
    /**
     * Getter names in REFRESHES order; this must stay below REFRESHES because static fields
     * initialize top to bottom, and REFRESHES would still be null above it.
     */
    public static final List<String> BUFFER_GETTERS =
            REFRESHES.stream().map(Refresh::getter).toList();

    /**
     * Built once from REFRESHES, hence declared after it: 2 leading calls plus 3 per refresh gives
     * 29 expected calls.
     */
    private static final List<Call> REVIEWED_CALLS = reviewedCalls();
    /**
     * Digests whose version lookup is empty are dropped, so all() and of() only see artifacts with
     * a known version; order follows ReviewedHostArtifacts.all().
     */
    private static final List<SkippedFrameMeshSetupElisionTarget> TARGETS =
        ReviewedHostArtifacts.all().stream()
            .flatMap(digest -> ReviewedHostArtifacts.cubismVersionOf(digest)
                .map(version ->
                    new SkippedFrameMeshSetupElisionTarget(digest, version))
                .stream())
            .toList();

    public SkippedFrameMeshSetupElisionTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    /**
     * Returns the shared list itself; List.of makes it unmodifiable, so callers cannot alter it.
     */
    public static List<Refresh> refreshes() {
        return REFRESHES;
    }

    /**
     * True only when the body's call tokens, in order, equal REVIEWED_CALLS; operand tokens are
     * checked for their prefix alone, so their values and where they sit between calls don't
     * affect the result. A null shape gives false.
     */
    public static boolean hasReviewedSetupShape(List<String> shape) {
        // The first and last tokens are compared as whole strings, so a different access token or
        // final token fails here.
        if (shape == null || shape.size() < MINIMUM_SHAPE_TOKENS
                || !REVIEWED_ACCESS_TOKEN.equals(shape.get(0))
                || !RETURN_TOKEN.equals(shape.get(shape.size() - 1))) {
            return false;
        }
        List<Call> calls = new ArrayList<>();
        // Only the tokens between the access and return tokens are scanned; a token that is
        // neither a call nor an operand, such as one with an unknown prefix, rejects the shape.
        for (String token : shape.subList(1, shape.size() - 1)) {
            if (token.startsWith(CALL_PREFIX)) {
                Call call = Call.parse(token);
                // A call token that fails to parse rejects the whole shape rather than being
                // skipped.
                if (call == null) {
                    return false;
                }
                calls.add(call);
            } else if (!isOperand(token)) {
                return false;
            }
        }
        // List equality compares size and each record's opcode, owner, name and descriptor in
        // order, so an extra, missing or reordered call fails.
        return calls.equals(REVIEWED_CALLS);
    }

    /**
     * Requires a non-null digest; returns the first target whose digest is equal, or empty when
     * the digest is not among TARGETS.
     */
    public static Optional<SkippedFrameMeshSetupElisionTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        return TARGETS.stream().filter(target -> target.digest().equals(digest)).findFirst();
    }

    public static List<SkippedFrameMeshSetupElisionTarget> all() {
        return TARGETS;
    }

    /**
     * True when the token starts with any operand prefix; the rest of the token is not inspected.
     */
    private static boolean isOperand(String token) {
        for (String prefix : OPERAND_PREFIXES) {
            if (token.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order mirrors the expected body: one INVOKESTATIC on INTRINSICS_OWNER, one call on
     * FRAME_OWNER, then, for each refresh, the buffer getter, the values getter and the buffer's
     * refresh call, all non-interface.
     */
    private static List<Call> reviewedCalls() {
        List<Call> calls = new ArrayList<>();
        calls.add(new Call(
                Opcodes.INVOKESTATIC,
                INTRINSICS_OWNER,
                INTRINSICS_METHOD,
                INTRINSICS_DESCRIPTOR));
        calls.add(new Call(Opcodes.INVOKEVIRTUAL, FRAME_OWNER, FRAME_METHOD, FRAME_DESCRIPTOR));
        for (Refresh refresh : REFRESHES) {
            calls.add(new Call(
                    Opcodes.INVOKEVIRTUAL,
                    OWNER,
                    refresh.getter(),
                    refresh.getterDescriptor()));
            calls.add(new Call(
                    Opcodes.INVOKEVIRTUAL,
                    OWNER,
                    refresh.values(),
                    refresh.valuesDescriptor()));
            calls.add(new Call(
                    Opcodes.INVOKEVIRTUAL,
                    refresh.bufferOwner(),
                    REFRESH_METHOD,
                    refresh.refreshDescriptor()));
        }
        // Copied into an immutable list, so REVIEWED_CALLS cannot change after class
        // initialization.
        return List.copyOf(calls);
    }

    /**
     * One expected refresh: getter and values are methods on OWNER, and bufferOwner's
     * REFRESH_METHOD takes an array of the element type the values descriptor returns.
     */
    public record Refresh(String getter, String getterDescriptor, String values,
        String valuesDescriptor, String bufferOwner, String refreshDescriptor) {
        public Refresh {
            Objects.requireNonNull(getter, "getter");
            Objects.requireNonNull(getterDescriptor, "getterDescriptor");
            Objects.requireNonNull(values, "values");
            Objects.requireNonNull(valuesDescriptor, "valuesDescriptor");
            Objects.requireNonNull(bufferOwner, "bufferOwner");
            Objects.requireNonNull(refreshDescriptor, "refreshDescriptor");
        }
    }

    /**
     * A parsed call token; record equality lets hasReviewedSetupShape compare lists directly, and
     * no interface flag is stored because parse accepts only false.
     */
    private record Call(int opcode, String owner, String name, String descriptor) {
        static Call parse(String token) {
            // Limit -1 keeps trailing empty fields, so call:1:x:y:z: splits into six fields with
            // an empty last one and fails the false check, instead of shrinking to five.
            String[] fields = token.split(TOKEN_SEPARATOR, -1);
            // Exactly six fields and a literal false interface flag are required, so any interface
            // call is rejected here.
            if (fields.length != CALL_TOKEN_FIELDS
                    || !Boolean.FALSE.toString().equals(fields[CALL_INTERFACE_INDEX])) {
                return null;
            }
            // NumberFormatException from the opcode and the decoder's IllegalArgumentException on
            // bad Base64 both extend IllegalArgumentException, so either one yields null.
            try {
                return new Call(Integer.parseInt(fields[CALL_OPCODE_INDEX]),
                        decodeText(fields[CALL_OWNER_INDEX]),
                        decodeText(fields[CALL_METHOD_INDEX]),
                        decodeText(fields[CALL_DESCRIPTOR_INDEX]));
            } catch (IllegalArgumentException malformed) {
                return null;
            }
        }

        /**
         * The standard Base64 alphabet has no colon, so an encoded field can never contain the
         * separator; the decoded bytes are read as UTF-8.
         */
        private static String decodeText(String encoded) {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
    }
}
