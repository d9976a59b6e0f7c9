/*
 * Holds the JVM internal class names, method names and method descriptors for a warp deformer
 * form, a 2D vector, a warp point reference and a helper class. bridgeMembers gathers them into
 * ten owner/name/descriptor triples. Owners use slash-separated internal names and descriptors use
 * JVM type syntax, so they match what class files record rather than source-level names.
 */
package dev.calnolix.adapter.cubism.optimization.geometry;

import java.util.List;

public final class WarpPositionProjectionTarget {
    public static final String FORM_OWNER = "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformerForm";
    public static final String VECTOR_OWNER = "com/live2d/graphics3d/type/GVector2";
    public static final String REFS_OWNER = "com/live2d/cubism/doc/model/deformer/warp/WarpPointRef";
    public static final String HELPER_OWNER = "com/live2d/graphics3d/type/f";

    public static final String GET_POSITIONS = "getPositions";
    /**
     * The descriptor means the method takes no arguments and returns a float array.
     */
    public static final String GET_POSITIONS_DESCRIPTOR = "()[F";
    public static final String GET_ALL_POINT_REF = "getAllPointRef";
    public static final String GET_ALL_POINT_REF_DESCRIPTOR = "()Ljava/util/List;";
    public static final String GET_POS = "getPos";
    public static final String GET_POS_DESCRIPTOR = "()Lcom/live2d/graphics3d/type/GVector2;";

    public static final String SET_X = "setX";
    public static final String SET_Y = "setY";
    public static final String SET_DESCRIPTOR = "(F)V";

    public static final String INTERPOLATE = "a";
    public static final String INTERPOLATE_DESCRIPTOR = "([FIILcom/live2d/graphics3d/type/GVector2;ILjava/lang/Object;)Lcom/live2d/graphics3d/type/GVector2;";
    /**
     * This descriptor differs from the one above only by dropping the trailing int and Object
     * parameters; bridgeMembers lists both.
     */
    public static final String INTERPOLATE_LEGACY_DESCRIPTOR = "([FIILcom/live2d/graphics3d/type/GVector2;)Lcom/live2d/graphics3d/type/GVector2;";
    public static final String VECTOR_INIT = "<init>";
    public static final String VECTOR_INIT_DESCRIPTOR = "(FF)V";
    public static final String VECTOR_INIT_EMPTY_DESCRIPTOR = "()V";

    /**
     * This reuses the name "a" but on REFS_OWNER with a no-argument, int-returning descriptor, so
     * it is a different member from the helper's "a".
     */
    public static final String REF_READ = "a";
    public static final String REF_READ_INDEX_DESCRIPTOR = "()I";

    private WarpPositionProjectionTarget() {
    }

    /**
     * Returns an immutable List.of in fixed order. INTERPOLATE and VECTOR_INIT each appear twice
     * with different descriptors, so a name alone does not pick out one entry.
     */
    public static List<Member> bridgeMembers() {
        return List.of(
                new Member(FORM_OWNER, GET_POSITIONS, GET_POSITIONS_DESCRIPTOR),
                new Member(FORM_OWNER, GET_ALL_POINT_REF, GET_ALL_POINT_REF_DESCRIPTOR),
                new Member(REFS_OWNER, GET_POS, GET_POS_DESCRIPTOR),
                new Member(VECTOR_OWNER, SET_X, SET_DESCRIPTOR),
                new Member(VECTOR_OWNER, SET_Y, SET_DESCRIPTOR),
                new Member(HELPER_OWNER, INTERPOLATE, INTERPOLATE_DESCRIPTOR),
                new Member(HELPER_OWNER, INTERPOLATE, INTERPOLATE_LEGACY_DESCRIPTOR),
                new Member(VECTOR_OWNER, VECTOR_INIT, VECTOR_INIT_DESCRIPTOR),
                new Member(VECTOR_OWNER, VECTOR_INIT, VECTOR_INIT_EMPTY_DESCRIPTOR),
                new Member(REFS_OWNER, REF_READ, REF_READ_INDEX_DESCRIPTOR)
        );
    }

    /**
     * All three fields together identify a member, and record equality compares all three, so the
     * two VECTOR_INIT entries are unequal.
     */
    public record Member(
            String owner,
            String name,
            String descriptor
    ) {
    }
}
