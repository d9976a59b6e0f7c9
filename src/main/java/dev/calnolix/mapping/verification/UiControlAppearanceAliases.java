/*
 * Holds the dotted string keys for one group of aliases as public compile-time constants. It also
 * collects the same 40 keys into the unmodifiable set ALL, which code can use to test membership
 * or to iterate over the whole group. Every value starts with the same dotted prefix, followed by
 * a kind segment and a member segment. The class has no state and no behavior beyond these values.
 * Because each field is a constant expression, javac copies its value into every class that reads
 * it, so a changed value takes effect only in callers that are recompiled.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class UiControlAppearanceAliases {

    /**
     * Fields are ordered by their key strings in ascending character order, not by field name. A
     * key cannot be derived from its name by one rule: ART_MESH_SOURCE_CLASS ends in
     * art-mesh.source-class, while DEFORMER_SOURCE_CLASS ends in deformer-source.class. Read the
     * literal instead of guessing it from the name.
     */
    public static final String ART_MESH_SOURCE_CLASS = "cubism.ui-control-appearance.art-mesh.source-class";
    public static final String ART_MESH_SOURCE_ID = "cubism.ui-control-appearance.art-mesh.source-id";
    public static final String DEFORMER_CONTROL_OUTER = "cubism.ui-control-appearance.deformer-control.outer";
    public static final String DEFORMER_CONTROL_OUTER_CLASS = "cubism.ui-control-appearance.deformer-control.outer-class";
    public static final String DEFORMER_CONTROL_RENDERER = "cubism.ui-control-appearance.deformer-control.renderer";
    public static final String DEFORMER_CONTROL_TREE = "cubism.ui-control-appearance.deformer-control.tree";
    public static final String DEFORMER_CONTROL_TREE_CLASS = "cubism.ui-control-appearance.deformer-control.tree-class";
    public static final String DEFORMER_LABEL_RENDERER = "cubism.ui-control-appearance.deformer-label.renderer";
    public static final String DEFORMER_ROW_SOURCE = "cubism.ui-control-appearance.deformer-row.source";
    public static final String DEFORMER_SOURCE_CLASS = "cubism.ui-control-appearance.deformer-source.class";
    public static final String DEFORMER_SOURCE_ID = "cubism.ui-control-appearance.deformer-source.id";
    /**
     * ID_VALUE is the only key here under the id kind. It sits between the deformer and parameter
     * keys because i falls between d and p in character order.
     */
    public static final String ID_VALUE = "cubism.ui-control-appearance.id.value";
    /**
     * Under the parameter kind, all remaining words are joined by hyphens into a single last
     * segment. For example, PARAMETER_FOLDER_SOURCE_CLASS maps to parameter.folder-source-class,
     * not parameter.folder-source.class.
     */
    public static final String PARAMETER_DOUBLE_CLASS = "cubism.ui-control-appearance.parameter.double-class";
    public static final String PARAMETER_DOUBLE_CREATE = "cubism.ui-control-appearance.parameter.double-create";
    public static final String PARAMETER_DOUBLE_SELECTION = "cubism.ui-control-appearance.parameter.double-selection";
    public static final String PARAMETER_FOLDER_CLASS = "cubism.ui-control-appearance.parameter.folder-class";
    public static final String PARAMETER_FOLDER_CREATE_PRIMARY = "cubism.ui-control-appearance.parameter.folder-create-primary";
    public static final String PARAMETER_FOLDER_CREATE_SECONDARY = "cubism.ui-control-appearance.parameter.folder-create-secondary";
    public static final String PARAMETER_FOLDER_LABEL = "cubism.ui-control-appearance.parameter.folder-label";
    public static final String PARAMETER_FOLDER_SELECTION = "cubism.ui-control-appearance.parameter.folder-selection";
    public static final String PARAMETER_FOLDER_SOURCE = "cubism.ui-control-appearance.parameter.folder-source";
    public static final String PARAMETER_FOLDER_SOURCE_CLASS = "cubism.ui-control-appearance.parameter.folder-source-class";
    public static final String PARAMETER_FOLDER_SOURCE_ID = "cubism.ui-control-appearance.parameter.folder-source-id";
    public static final String PARAMETER_LABEL = "cubism.ui-control-appearance.parameter.label";
    public static final String PARAMETER_LABEL_CLASS = "cubism.ui-control-appearance.parameter.label-class";
    public static final String PARAMETER_LABEL_SWING = "cubism.ui-control-appearance.parameter.label-swing";
    public static final String PARAMETER_SECONDARY_LABEL = "cubism.ui-control-appearance.parameter.secondary-label";
    public static final String PARAMETER_SECONDARY_SOURCE = "cubism.ui-control-appearance.parameter.secondary-source";
    public static final String PARAMETER_SINGLE_CLASS = "cubism.ui-control-appearance.parameter.single-class";
    public static final String PARAMETER_SINGLE_CREATE = "cubism.ui-control-appearance.parameter.single-create";
    public static final String PARAMETER_SINGLE_SELECTION = "cubism.ui-control-appearance.parameter.single-selection";
    public static final String PARAMETER_SOURCE = "cubism.ui-control-appearance.parameter.source";
    public static final String PARAMETER_SOURCE_CLASS = "cubism.ui-control-appearance.parameter.source-class";
    public static final String PARAMETER_SOURCE_ID = "cubism.ui-control-appearance.parameter.source-id";
    /**
     * Part keys use the same hyphen-joined last segment as the parameter keys, so
     * PART_SOURCE_CHILDREN ends in part.source-children.
     */
    public static final String PART_NODE_CLASS = "cubism.ui-control-appearance.part.node-class";
    public static final String PART_NODE_SOURCE = "cubism.ui-control-appearance.part.node-source";
    public static final String PART_RENDERER = "cubism.ui-control-appearance.part.renderer";
    public static final String PART_SOURCE_CHILDREN = "cubism.ui-control-appearance.part.source-children";
    public static final String PART_SOURCE_CLASS = "cubism.ui-control-appearance.part.source-class";
    public static final String PART_SOURCE_ID = "cubism.ui-control-appearance.part.source-id";

    /**
     * Set.of throws IllegalArgumentException on a duplicate element and NullPointerException on
     * null. Two constants given the same value would therefore make class initialization fail with
     * ExceptionInInitializerError rather than quietly shrink the set. The set is unmodifiable and
     * has no defined iteration order. A new field is not part of ALL until it is also added to
     * this list.
     */
    public static final Set<String> ALL = Set.of(
            ART_MESH_SOURCE_CLASS,
            ART_MESH_SOURCE_ID,
            DEFORMER_CONTROL_OUTER,
            DEFORMER_CONTROL_OUTER_CLASS,
            DEFORMER_CONTROL_RENDERER,
            DEFORMER_CONTROL_TREE,
            DEFORMER_CONTROL_TREE_CLASS,
            DEFORMER_LABEL_RENDERER,
            DEFORMER_ROW_SOURCE,
            DEFORMER_SOURCE_CLASS,
            DEFORMER_SOURCE_ID,
            ID_VALUE,
            PARAMETER_DOUBLE_CLASS,
            PARAMETER_DOUBLE_CREATE,
            PARAMETER_DOUBLE_SELECTION,
            PARAMETER_FOLDER_CLASS,
            PARAMETER_FOLDER_CREATE_PRIMARY,
            PARAMETER_FOLDER_CREATE_SECONDARY,
            PARAMETER_FOLDER_LABEL,
            PARAMETER_FOLDER_SELECTION,
            PARAMETER_FOLDER_SOURCE,
            PARAMETER_FOLDER_SOURCE_CLASS,
            PARAMETER_FOLDER_SOURCE_ID,
            PARAMETER_LABEL,
            PARAMETER_LABEL_CLASS,
            PARAMETER_LABEL_SWING,
            PARAMETER_SECONDARY_LABEL,
            PARAMETER_SECONDARY_SOURCE,
            PARAMETER_SINGLE_CLASS,
            PARAMETER_SINGLE_CREATE,
            PARAMETER_SINGLE_SELECTION,
            PARAMETER_SOURCE,
            PARAMETER_SOURCE_CLASS,
            PARAMETER_SOURCE_ID,
            PART_NODE_CLASS,
            PART_NODE_SOURCE,
            PART_RENDERER,
            PART_SOURCE_CHILDREN,
            PART_SOURCE_CLASS,
            PART_SOURCE_ID
    );

    /**
     * Private and empty so the class cannot be instantiated; it only holds static constants.
     */
    private UiControlAppearanceAliases() {
    }
}
