/*
 * Maps a reviewed host artifact, identified by its digest, to the host classes, fields and methods
 * that the parameter-row repaint optimization reaches, written as JVM internal names and
 * descriptors. of() looks up the artifact's version and rejects any version outside
 * SUPPORTED_VERSIONS. For the rest, targetForVersion picks one of four owner/field/method tuples
 * by version line, and all() repeats this for each reviewed artifact. The resulting record answers
 * methodDependencies() and fieldDependencies(), which merge its three version-specific names with
 * the fixed constants below into owner/name/descriptor triples.
 */
package dev.calnolix.adapter.cubism.optimization.paramrow;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Identifies the host owners, fields and methods that the parameter-row repaint optimization depends on for a
 * reviewed host artifact.
 *
 * <p>Dependencies are declared as internal names and descriptors without loading any vendor class.</p>
 */
public record ParameterRowRepaintTarget(
        HostArtifactDigest digest,
        String version,
        String controllerOwner,
        String highlightField,
        String showKeyformsMethod) {

    public static final String ENABLE_PROPERTY = "calnolix.optimization.parameterRowRepaint";

    /**
     * Versions accepted by of(). A digest whose version is outside this set yields no target, even
     * though targetForVersion would otherwise fall through to the newest tuple for it.
     */
    public static final Set<String> SUPPORTED_VERSIONS = ReviewedVersions.since("5.0.00");

    /**
     * LINE_5_0_EARLY and LINE_5_0_LATE differ only in controller owner; both keep the 5.0
     * highlight field and show-keyforms method names.
     */
    private static final Set<String> LINE_5_0_EARLY = ReviewedVersions.between("5.0.00", "5.0.02");

    private static final Set<String> LINE_5_0_LATE = ReviewedVersions.between("5.0.03", "5.0.06");

    /**
     * Versions in this set keep the middle controller owner but switch to the newer highlight
     * field and show-keyforms method names.
     */
    private static final Set<String> LINE_5_1 = ReviewedVersions.line("5.1");

    /**
     * The three controller owners are chosen in targetForVersion; each is a JVM internal name with
     * slashes, not a dotted class name, because the descriptors built from it need that form.
     */
    private static final String CONTROLLER_OWNER_5_0_EARLY = "com/live2d/cubism/view/palette/parameter/k";

    private static final String CONTROLLER_OWNER_5_0_TO_5_1 = "com/live2d/cubism/view/palette/parameter/m";

    private static final String CONTROLLER_OWNER_5_2_PLUS = "com/live2d/cubism/view/palette/parameter/s";

    /**
     * Highlight field and show-keyforms method names come in pairs, one for the 5.0 sets and one
     * for every later version, and become the record's highlightField and showKeyformsMethod
     * components.
     */
    private static final String HIGHLIGHT_FIELD_5_0 = "z";

    private static final String HIGHLIGHT_FIELD_5_1_PLUS = "y";

    private static final String SHOW_KEYFORMS_METHOD_5_0 = "q";

    private static final String SHOW_KEYFORMS_METHOD_5_1_PLUS = "o";

    /**
     * UPDATE_METHOD and VALUE_SYNC_METHOD share the name "a", so the two can be told apart only by
     * their descriptors: "(Z)V" takes one boolean and returns void, while VALUE_SYNC_DESCRIPTOR
     * takes a modeling document and a model.
     */
    public static final String UPDATE_METHOD = "a";

    public static final String UPDATE_DESCRIPTOR = "(Z)V";

    /**
     * The two log markers are plain text, not member names, and appear in neither dependency list.
     */
    public static final String SELECTION_LOG_MARKER = "Update Parameter Selection";

    public static final String STRUCTURE_LOG_MARKER = "Update Parameter Structure";

    public static final String VALUE_SYNC_METHOD = "a";

    public static final String VALUE_SYNC_DESCRIPTOR =
            "(Lcom/live2d/cubism/doc/modeling/CModelingDocument;Lcom/live2d/cubism/doc/model/CModel;)V";

    /**
     * Field names below pair with descriptors of the form L<internal name>; and fieldDependencies
     * looks them up on the version's controller owner. The highlight field is the only field whose
     * descriptor is derived rather than fixed.
     */
    public static final String CHILDREN_BOX_FIELD = "d";

    public static final String CHILDREN_BOX_DESCRIPTOR =
            "Lcom/live2d/cubism/view/palette/parameter/ui/RowLayoutVBox;";

    public static final String ROW_LIST_FIELD = "h";

    public static final String ROW_LIST_DESCRIPTOR = "Lcom/live2d/type/CArrayList;";

    public static final String SELECTED_OBJECTS_FIELD = "n";

    public static final String SELECTED_OBJECTS_DESCRIPTOR = "Ljava/util/List;";

    /**
     * Appended to controllerOwner to form a binary class name of the form Outer$Inner for the
     * highlight holder; the suffix must stay exact, since both highlightInnerOwner and
     * highlightFieldDescriptor depend on it.
     */
    public static final String HIGHLIGHT_INNER_SUFFIX = "$b";

    public static final String HIGHLIGHT_GUID_METHOD = "a";

    public static final String GET_SELECTED_ROWS_METHOD = "g";

    public static final String LIST_GETTER_DESCRIPTOR = "()Ljava/util/List;";

    /**
     * Shared descriptors: "()Z" returns boolean, "()F" returns float and "(F)V" takes a float and
     * returns void. Each is reused across many owners in methodDependencies, so editing one
     * changes every entry that uses it.
     */
    public static final String BOOLEAN_GETTER_DESCRIPTOR = "()Z";

    public static final String FLOAT_GETTER_DESCRIPTOR = "()F";

    public static final String FLOAT_SETTER_DESCRIPTOR = "(F)V";

    public static final String VOID_METHOD_DESCRIPTOR = "()V";

    public static final String STRING_GETTER_DESCRIPTOR = "()Ljava/lang/String;";

    /**
     * The same class is also named inside CHILDREN_BOX_DESCRIPTOR and
     * ROW_LAYOUT_GETTER_DESCRIPTOR, so a rename must change all three strings together.
     */
    public static final String ROW_LAYOUT_OWNER =
            "com/live2d/cubism/view/palette/parameter/ui/RowLayoutVBox";

    public static final String GET_CHILDREN_METHOD = "getChildren";

    /**
     * Owner on which methodDependencies declares the id and current-value accessors for both the
     * first and second parameter of a row.
     */
    public static final String PARAM_ROW_INTERFACE =
            "com/live2d/cubism/view/palette/parameter/ui/B";

    public static final String GET_PARAM1_ID_METHOD = "getParameter1_id";

    public static final String GET_PARAM2_ID_METHOD = "getParameter2_id";

    public static final String GET_PARAM1_VALUE_METHOD = "getParam_currentValue";

    public static final String SET_PARAM1_VALUE_METHOD = "setParam_currentValue";

    public static final String GET_PARAM2_VALUE_METHOD = "getParamSec_currentValue";

    public static final String SET_PARAM2_VALUE_METHOD = "setParamSec_currentValue";

    public static final String SINGLE_ROW_OWNER =
            "com/live2d/cubism/view/palette/parameter/ui/SingleParameterRowWidget";

    public static final String DOUBLE_ROW_OWNER =
            "com/live2d/cubism/view/palette/parameter/ui/DoubleParameterRowWidget";

    public static final String GROUP_ROW_OWNER =
            "com/live2d/cubism/view/palette/parameter/ui/ParameterGroupRowWidget";

    public static final String WIDGET_OWNER = "com/live2d/ui/CWidget";

    public static final String GET_MAIN_WIDGET_METHOD = "getMainWidget";

    public static final String WIDGET_GETTER_DESCRIPTOR = "()Lcom/live2d/ui/CWidget;";

    /**
     * The dollar sign is an ordinary character in this method's JVM name and must be kept as it
     * is; here it is not a nested-class separator.
     */
    public static final String SET_SELECTED_OBJECTS_METHOD = "setSelectedObjects$cubism";

    public static final String SET_SELECTED_OBJECTS_DESCRIPTOR = "(Ljava/util/List;)V";

    public static final String RESIZE_METHOD = "resize";

    public static final String GET_PARAMETER_METHOD = "getParameter";

    public static final String GET_PARAMETER_SEC_METHOD = "getParameterSec";

    public static final String PARAM_SOURCE_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/param/CParameterSource;";

    public static final String GET_BLOCKER_METHOD = "getBlocker";

    public static final String BLOCKER_GETTER_DESCRIPTOR =
            "()Lcom/live2d/ui/control/CBlocker;";

    public static final String GET_COMBINED_ENABLE_METHOD = "getCombinedEnable";

    public static final String GET_PARAMETER_GROUP_METHOD = "getParameterGroup";

    public static final String PARAMETER_GROUP_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/param/group/CParameterGroup;";

    public static final String GET_FOLDING_PANE_METHOD = "getFoldingPane";

    public static final String FOLDING_PANE_GETTER_DESCRIPTOR =
            "()Lcom/live2d/ui/container/CFoldingPane;";

    public static final String GET_ROW_LAYOUT_METHOD = "getRowLayout";

    public static final String ROW_LAYOUT_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/view/palette/parameter/ui/RowLayoutVBox;";

    public static final String FOLDING_PANE_OWNER =
            "com/live2d/ui/container/CFoldingPane";

    public static final String IS_EXPAND_METHOD = "isExpand";

    public static final String BLOCKER_OWNER = "com/live2d/ui/control/CBlocker";

    public static final String IS_BLOCK_METHOD = "isBlock";

    public static final String REPAINT_METHOD = "repaint";

    public static final String IS_VISIBLE_METHOD = "isVisible";

    public static final String GET_JCOMPONENT_METHOD = "getJComponent";

    public static final String JCOMPONENT_GETTER_DESCRIPTOR =
            "()Ljavax/swing/JComponent;";

    /**
     * This class is also named inside COLOR_GETTER_DESCRIPTOR; the two strings must name the same
     * class for getJColor to be found on the result of getVisibilityColor.
     */
    public static final String COLOR_OWNER = "com/live2d/type/CColor";

    public static final String COLOR_GETTER_DESCRIPTOR = "()Lcom/live2d/type/CColor;";

    public static final String GET_JCOLOR_METHOD = "getJColor";

    public static final String JCOLOR_GETTER_DESCRIPTOR = "()Ljava/awt/Color;";

    public static final String PARAMETER_GROUP_OWNER =
            "com/live2d/cubism/doc/model/param/group/CParameterGroup";

    public static final String GET_NAME_METHOD = "getName";

    public static final String GET_VISIBILITY_COLOR_METHOD = "getVisibilityColor";

    public static final String GET_FOLDER_OPENED_METHOD = "getFolderIsOpened";

    public static final String MODEL_OWNER = "com/live2d/cubism/doc/model/CModel";

    public static final String GET_PARAMETER_SET_METHOD = "getParameterSet";

    public static final String PARAMETER_SET_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/param/CParameterSet;";

    public static final String GET_ALL_OBJECTS_METHOD = "getAllObjects";

    public static final String PARAMETER_SET_OWNER =
            "com/live2d/cubism/doc/model/param/CParameterSet";

    public static final String PARAM_SET_GET_METHOD = "get";

    /**
     * Split over two literals only for width. The joined descriptor takes a parameter id and
     * returns a parameter.
     */
    public static final String PARAM_SET_GET_DESCRIPTOR =
            "(Lcom/live2d/cubism/doc/model/id/CParameterId;)"
                    + "Lcom/live2d/cubism/doc/model/param/CParameter;";

    public static final String PARAMETER_OWNER =
            "com/live2d/cubism/doc/model/param/CParameter";

    public static final String PARAMETER_ID_OWNER =
            "com/live2d/cubism/doc/model/id/CParameterId";

    public static final String GET_VALUE_METHOD = "getValue";

    public static final String PARAMETER_SOURCE_OWNER =
            "com/live2d/cubism/doc/model/param/CParameterSource";

    public static final String GET_MIN_VALUE_METHOD = "getMinValue";

    public static final String GET_MAX_VALUE_METHOD = "getMaxValue";

    public static final String GET_DEFAULT_VALUE_METHOD = "getDefaultValue";

    public static final String IS_REPEAT_METHOD = "isRepeat";

    public static final String GET_COMBINED_METHOD = "getCombined";

    public static final String IS_MORPH_TARGET_METHOD = "isMorphTarget";

    public static final String GET_PARAM_TYPE_METHOD = "getParamType";

    public static final String PARAM_TYPE_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/param/CParameterSource$Type;";

    public static final String GET_GUID_METHOD = "getGuid";

    public static final String PARAM_GUID_GETTER_DESCRIPTOR =
            "()Lcom/live2d/type/CParameterGuid;";

    public static final String GET_ID_METHOD = "getId";

    public static final String PARAM_ID_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/id/CParameterId;";

    public static final String GET_VISIBILITY_COLOR_ALPHA50_METHOD =
            "getVisibilityColorAlpha50";

    public static final String CONTROLLABLE_INTERFACE =
            "com/live2d/cubism/doc/model/ACParameterControllable";

    public static final String GET_SOURCE_METHOD = "getSource";

    public static final String CONTROLLABLE_SOURCE_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/ACParameterControllableSource;";

    public static final String CONTROLLABLE_SOURCE_OWNER =
            "com/live2d/cubism/doc/model/ACParameterControllableSource";

    public static final String GET_KEYFORM_GRID_METHOD = "getKeyformGridSource";

    public static final String GET_EXT_KEYFORM_GRID_METHOD =
            "getExtendedKeyformGridSourceIfAvailable";

    public static final String KEYFORM_GRID_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/interpolator/KeyformGridSource;";

    public static final String GET_MORPH_TARGET_SET_METHOD = "getKeyformMorphTargetSet";

    public static final String MORPH_TARGET_SET_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/morphTarget/KeyFormMorphTargetSet;";

    public static final String GET_EXT_MORPH_TARGET_SET_METHOD =
            "getExtendedKeyformMorphTargetSetIfAvailable";

    /**
     * The concatenation yields one descriptor whose return type lies in the extendedInterpolation
     * subpackage; both halves are needed for it to match.
     */
    public static final String EXT_MORPH_TARGET_SET_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/morphTarget/"
                    + "extendedInterpolation/ExtendedKeyFormMorphTargetSet;";

    public static final String KEYFORM_GRID_SOURCE_OWNER =
            "com/live2d/cubism/doc/model/interpolator/KeyformGridSource";

    public static final String GET_KEYFORM_BINDINGS_METHOD = "getKeyformBindings";

    public static final String KEYFORM_BINDING_SOURCE_OWNER =
            "com/live2d/cubism/doc/model/interpolator/KeyformBindingSource";

    public static final String GET_PARAMETER_GUID_METHOD = "getParameterGuid";

    public static final String GET_KEYS_METHOD = "getKeys";

    public static final String MORPH_TARGET_SET_OWNER =
            "com/live2d/cubism/doc/model/morphTarget/IKeyFormMorphTargetSet";

    public static final String GET_MORPH_TARGETS_METHOD = "getMorphTargets";

    public static final String MORPH_TARGET_OWNER =
            "com/live2d/cubism/doc/model/morphTarget/IKeyFormMorphTarget";

    public static final String GET_KEY_VALUE_METHOD = "getKeyValue";

    /**
     * Returns a boxed Float rather than a primitive, so unlike a "()F" getter, the type lets
     * getKeyValue return null.
     */
    public static final String BOXED_FLOAT_GETTER_DESCRIPTOR = "()Ljava/lang/Float;";

    public static final String MODELING_DOCUMENT_OWNER =
            "com/live2d/cubism/doc/modeling/CModelingDocument";

    public static final String EDIT_MODE_BASE_OWNER =
            "com/live2d/cubism/doc/modeling/CModelingEditMode_Base";

    /**
     * Edit-mode queries in methodDependencies are declared on this owner, while
     * getCurrentEditMode's descriptor returns the type named by EDIT_MODE_BASE_OWNER.
     */
    public static final String EDIT_MODE_OWNER = "com/live2d/cubism/doc/ACEditMode";

    public static final String UNDO_MANAGER_OWNER = "com/live2d/undo/CUndoManager";

    public static final String GROUP_UNDO_OWNER = "com/live2d/undo/GroupUndo";

    public static final String GET_CURRENT_EDIT_MODE_METHOD = "getCurrentEditMode";

    public static final String MODELING_EDIT_MODE_GETTER_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/modeling/CModelingEditMode_Base;";

    public static final String IS_EDITING_METHOD = "isEditing";

    public static final String GET_CURRENT_UNDO_METHOD = "getCurrentUndo";

    public static final String GROUP_UNDO_GETTER_DESCRIPTOR =
            "()Lcom/live2d/undo/GroupUndo;";

    public static final String GET_LAST_MODIFIED_TIME_MS_METHOD =
            "getLastModifiedTimeMs";

    public static final String LONG_GETTER_DESCRIPTOR = "()J";

    public static final String GET_UNDO_MANAGER_METHOD = "getUndoManager";

    public static final String GET_LINKED_UNDO_MANAGER_METHOD =
            "getLinkedUndoManager";

    public static final String UNDO_MANAGER_GETTER_DESCRIPTOR =
            "()Lcom/live2d/undo/CUndoManager;";

    public static final String GET_CURRENT_POS_METHOD = "getCurrentPos";

    public static final String INT_GETTER_DESCRIPTOR = "()I";

    public static final String GET_UNDO_LIST_METHOD = "getUndoList";

    /**
     * Each component is required. A null in any of the five throws NullPointerException naming
     * that component, so derived strings such as highlightFieldDescriptor can never contain
     * "null".
     */
    public ParameterRowRepaintTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(controllerOwner, "controllerOwner");
        Objects.requireNonNull(highlightField, "highlightField");
        Objects.requireNonNull(showKeyformsMethod, "showKeyformsMethod");
    }

    /**
     * Returns empty when the version lookup finds no version for the digest or the version is not
     * in SUPPORTED_VERSIONS; otherwise builds the version-specific target. A null digest fails
     * here, before the lookup.
     */
    public static Optional<ParameterRowRepaintTarget> of(final HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .filter(SUPPORTED_VERSIONS::contains)
                .map(version -> targetForVersion(digest, version));
    }

    /**
     * Builds a target for each reviewed artifact that of() accepts and drops the rest without
     * error. Order follows ReviewedHostArtifacts.all(), and the list from toList() is
     * unmodifiable.
     */
    public static List<ParameterRowRepaintTarget> all() {
        return ReviewedHostArtifacts.all().stream()
                .flatMap(artifact -> of(artifact).stream())
                .toList();
    }

    /**
     * Checks run from the oldest line to the newest and the first match wins. Any version found in
     * none of the three sets gets the newest tuple, so of() must filter by SUPPORTED_VERSIONS
     * before calling here.
     */
    private static ParameterRowRepaintTarget targetForVersion(
            final HostArtifactDigest digest, final String version) {
        // For example, a version in this set gets the early owner with highlight field "z" and
        // show-keyforms method "q".
        if (LINE_5_0_EARLY.contains(version)) {
            return new ParameterRowRepaintTarget(
                    digest, version, CONTROLLER_OWNER_5_0_EARLY,
                    HIGHLIGHT_FIELD_5_0, SHOW_KEYFORMS_METHOD_5_0);
        }
        // Same field and method as the early set; only the controller owner moves to the middle
        // owner.
        if (LINE_5_0_LATE.contains(version)) {
            return new ParameterRowRepaintTarget(
                    digest, version, CONTROLLER_OWNER_5_0_TO_5_1,
                    HIGHLIGHT_FIELD_5_0, SHOW_KEYFORMS_METHOD_5_0);
        }
        // The owner stays the middle one while the field becomes "y" and the method "o".
        if (LINE_5_1.contains(version)) {
            return new ParameterRowRepaintTarget(
                    digest, version, CONTROLLER_OWNER_5_0_TO_5_1,
                    HIGHLIGHT_FIELD_5_1_PLUS, SHOW_KEYFORMS_METHOD_5_1_PLUS);
        }
        // Fallback for any version not matched above. It shares the newer field and method names
        // with the 5.1 line and changes only the owner.
        return new ParameterRowRepaintTarget(
                digest, version, CONTROLLER_OWNER_5_2_PLUS,
                HIGHLIGHT_FIELD_5_1_PLUS, SHOW_KEYFORMS_METHOD_5_1_PLUS);
    }

    /**
     * A reference-type descriptor for the nested owner. With controllerOwner ".../parameter/m" it
     * yields "L.../parameter/m$b;", which fieldDependencies uses as the highlight field's type.
     */
    public String highlightFieldDescriptor() {
        return "L" + controllerOwner + HIGHLIGHT_INNER_SUFFIX + ";";
    }

    /**
     * Must name the same class that highlightFieldDescriptor wraps in "L" and ";", because the
     * highlight GUID method entry in methodDependencies is declared on it.
     */
    public String highlightInnerOwner() {
        return controllerOwner + HIGHLIGHT_INNER_SUFFIX;
    }

    /**
     * Builds a new immutable list on each call. Only the first five entries depend on this
     * record's components (controllerOwner, showKeyformsMethod and the nested owner); all later
     * entries are the same for every version.
     */
    public List<MethodDep> methodDependencies() {
        return List.of(
            new MethodDep(controllerOwner, UPDATE_METHOD, UPDATE_DESCRIPTOR),
            new MethodDep(controllerOwner, VALUE_SYNC_METHOD, VALUE_SYNC_DESCRIPTOR),
            new MethodDep(controllerOwner, "g", LIST_GETTER_DESCRIPTOR),
            new MethodDep(controllerOwner, showKeyformsMethod, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(highlightInnerOwner(), "a", "()Lcom/live2d/type/CParameterGuid;"),
            new MethodDep(ROW_LAYOUT_OWNER, GET_CHILDREN_METHOD, LIST_GETTER_DESCRIPTOR),
            new MethodDep(PARAM_ROW_INTERFACE, GET_PARAM1_ID_METHOD, "()Lcom/live2d/cubism/doc/model/id/CParameterId;"),
            new MethodDep(PARAM_ROW_INTERFACE, GET_PARAM1_VALUE_METHOD, FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(PARAM_ROW_INTERFACE, SET_PARAM1_VALUE_METHOD, FLOAT_SETTER_DESCRIPTOR),
            new MethodDep(PARAM_ROW_INTERFACE, GET_PARAM2_ID_METHOD, "()Lcom/live2d/cubism/doc/model/id/CParameterId;"),
            new MethodDep(PARAM_ROW_INTERFACE, GET_PARAM2_VALUE_METHOD, FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(PARAM_ROW_INTERFACE, SET_PARAM2_VALUE_METHOD, FLOAT_SETTER_DESCRIPTOR),
            new MethodDep(SINGLE_ROW_OWNER, GET_PARAMETER_METHOD, PARAM_SOURCE_GETTER_DESCRIPTOR),
            new MethodDep(SINGLE_ROW_OWNER, GET_BLOCKER_METHOD, BLOCKER_GETTER_DESCRIPTOR),
            new MethodDep(SINGLE_ROW_OWNER, SET_SELECTED_OBJECTS_METHOD, SET_SELECTED_OBJECTS_DESCRIPTOR),
            new MethodDep(SINGLE_ROW_OWNER, GET_MAIN_WIDGET_METHOD, WIDGET_GETTER_DESCRIPTOR),
            new MethodDep(DOUBLE_ROW_OWNER, GET_PARAMETER_METHOD, PARAM_SOURCE_GETTER_DESCRIPTOR),
            new MethodDep(DOUBLE_ROW_OWNER, GET_PARAMETER_SEC_METHOD, PARAM_SOURCE_GETTER_DESCRIPTOR),
            new MethodDep(DOUBLE_ROW_OWNER, GET_BLOCKER_METHOD, BLOCKER_GETTER_DESCRIPTOR),
            new MethodDep(DOUBLE_ROW_OWNER, GET_COMBINED_ENABLE_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(DOUBLE_ROW_OWNER, RESIZE_METHOD, VOID_METHOD_DESCRIPTOR),
            new MethodDep(DOUBLE_ROW_OWNER, GET_MAIN_WIDGET_METHOD, WIDGET_GETTER_DESCRIPTOR),
            new MethodDep(GROUP_ROW_OWNER, GET_PARAMETER_GROUP_METHOD, PARAMETER_GROUP_GETTER_DESCRIPTOR),
            new MethodDep(GROUP_ROW_OWNER, GET_FOLDING_PANE_METHOD, FOLDING_PANE_GETTER_DESCRIPTOR),
            new MethodDep(GROUP_ROW_OWNER, GET_ROW_LAYOUT_METHOD, ROW_LAYOUT_GETTER_DESCRIPTOR),
            new MethodDep(GROUP_ROW_OWNER, GET_MAIN_WIDGET_METHOD, WIDGET_GETTER_DESCRIPTOR),
            new MethodDep(FOLDING_PANE_OWNER, IS_EXPAND_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(BLOCKER_OWNER, IS_BLOCK_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(WIDGET_OWNER, REPAINT_METHOD, VOID_METHOD_DESCRIPTOR),
            new MethodDep(WIDGET_OWNER, IS_VISIBLE_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(WIDGET_OWNER, GET_JCOMPONENT_METHOD, JCOMPONENT_GETTER_DESCRIPTOR),
            new MethodDep(COLOR_OWNER, GET_JCOLOR_METHOD, JCOLOR_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_GROUP_OWNER, GET_NAME_METHOD, STRING_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_GROUP_OWNER, GET_VISIBILITY_COLOR_METHOD, COLOR_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_GROUP_OWNER, GET_FOLDER_OPENED_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(MODEL_OWNER, GET_PARAMETER_SET_METHOD, PARAMETER_SET_GETTER_DESCRIPTOR),
            new MethodDep(MODEL_OWNER, GET_ALL_OBJECTS_METHOD, LIST_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SET_OWNER, PARAM_SET_GET_METHOD, PARAM_SET_GET_DESCRIPTOR),
            new MethodDep(PARAMETER_OWNER, GET_VALUE_METHOD, FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_GUID_METHOD, PARAM_GUID_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_ID_METHOD, PARAM_ID_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_NAME_METHOD, STRING_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_MIN_VALUE_METHOD, FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_MAX_VALUE_METHOD, FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_DEFAULT_VALUE_METHOD, FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, IS_REPEAT_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_COMBINED_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, IS_MORPH_TARGET_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_PARAM_TYPE_METHOD, PARAM_TYPE_GETTER_DESCRIPTOR),
            new MethodDep(PARAMETER_SOURCE_OWNER, GET_VISIBILITY_COLOR_ALPHA50_METHOD, COLOR_GETTER_DESCRIPTOR),
            new MethodDep(CONTROLLABLE_INTERFACE, GET_SOURCE_METHOD, CONTROLLABLE_SOURCE_GETTER_DESCRIPTOR),
            new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_KEYFORM_GRID_METHOD, KEYFORM_GRID_GETTER_DESCRIPTOR),
            new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_EXT_KEYFORM_GRID_METHOD, KEYFORM_GRID_GETTER_DESCRIPTOR),
            new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_MORPH_TARGET_SET_METHOD, MORPH_TARGET_SET_GETTER_DESCRIPTOR),
            new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_EXT_MORPH_TARGET_SET_METHOD, EXT_MORPH_TARGET_SET_GETTER_DESCRIPTOR),
            new MethodDep(KEYFORM_GRID_SOURCE_OWNER, GET_KEYFORM_BINDINGS_METHOD, LIST_GETTER_DESCRIPTOR),
            new MethodDep(KEYFORM_BINDING_SOURCE_OWNER, GET_PARAMETER_GUID_METHOD, PARAM_GUID_GETTER_DESCRIPTOR),
            new MethodDep(KEYFORM_BINDING_SOURCE_OWNER, GET_KEYS_METHOD, LIST_GETTER_DESCRIPTOR),
            new MethodDep(MORPH_TARGET_SET_OWNER, GET_MORPH_TARGETS_METHOD, LIST_GETTER_DESCRIPTOR),
            new MethodDep(MORPH_TARGET_OWNER, GET_PARAMETER_GUID_METHOD, PARAM_GUID_GETTER_DESCRIPTOR),
            new MethodDep(MORPH_TARGET_OWNER, GET_KEY_VALUE_METHOD, BOXED_FLOAT_GETTER_DESCRIPTOR),
            new MethodDep(MODELING_DOCUMENT_OWNER, GET_CURRENT_EDIT_MODE_METHOD, MODELING_EDIT_MODE_GETTER_DESCRIPTOR),
            new MethodDep(EDIT_MODE_OWNER, IS_EDITING_METHOD, BOOLEAN_GETTER_DESCRIPTOR),
            new MethodDep(EDIT_MODE_OWNER, GET_CURRENT_UNDO_METHOD, GROUP_UNDO_GETTER_DESCRIPTOR),
            new MethodDep(EDIT_MODE_OWNER, GET_LAST_MODIFIED_TIME_MS_METHOD, LONG_GETTER_DESCRIPTOR),
            new MethodDep(EDIT_MODE_OWNER, GET_UNDO_MANAGER_METHOD, UNDO_MANAGER_GETTER_DESCRIPTOR),
            new MethodDep(EDIT_MODE_OWNER, GET_LINKED_UNDO_MANAGER_METHOD, UNDO_MANAGER_GETTER_DESCRIPTOR),
            new MethodDep(UNDO_MANAGER_OWNER, GET_CURRENT_POS_METHOD, INT_GETTER_DESCRIPTOR),
            new MethodDep(UNDO_MANAGER_OWNER, GET_UNDO_LIST_METHOD, LIST_GETTER_DESCRIPTOR));
    }

    /**
     * Each field is declared on controllerOwner, so the same fixed field names are looked up on a
     * different class for each version line. Only the highlight field's name and type vary with
     * the record.
     */
    public List<FieldDep> fieldDependencies() {
        return List.of(
            new FieldDep(controllerOwner, CHILDREN_BOX_FIELD, CHILDREN_BOX_DESCRIPTOR),
            new FieldDep(controllerOwner, ROW_LIST_FIELD, ROW_LIST_DESCRIPTOR),
            new FieldDep(controllerOwner, SELECTED_OBJECTS_FIELD, SELECTED_OBJECTS_DESCRIPTOR),
            new FieldDep(controllerOwner, highlightField, highlightFieldDescriptor()));
    }

    /**
     * Owner internal name, member name and JVM descriptor of one required method. The descriptor
     * is what separates same-named methods such as the two "a" entries on the controller owner.
     */
    public record MethodDep(String owner, String name, String descriptor) {

        public MethodDep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }

    /**
     * Same triple for a field, where the descriptor is the field's type alone, with no
     * parentheses.
     */
    public record FieldDep(String owner, String name, String descriptor) {

        public FieldDep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
