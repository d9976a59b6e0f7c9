/*
 * Resolves classes of the host parameter palette and model document through a given class loader
 * and binds method handles to their fields and methods, so the rest of the package can read host
 * objects it cannot link against directly. The constructor loads every class and builds every
 * handle before any read runs, and it throws if any lookup fails. After that, every handle is
 * final and shared. Callers classify a palette row with rowKind, then read it with the matching
 * read method. Those methods, like readParameterSource and readEditState, copy host values into
 * small records, so later code works on plain snapshots instead of calling back into the host.
 */
package dev.calnolix.adapter.cubism.optimization.paramrow;

import dev.calnolix.core.reflect.HostHandles;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

/**
 * Holds one handle per host member it touches and performs no caching or mutation of host state
 * except for the highlight field and parameter-row values, which it writes on request.
 */
final class ParameterRowHostAccess {
    /**
     * Row kinds returned by rowKind; ROW_KIND_UNKNOWN is 0 so a default-initialised int also reads
     * as unknown.
     */
    static final int ROW_KIND_SINGLE = 1;
    static final int ROW_KIND_DOUBLE = 2;
    static final int ROW_KIND_GROUP = 3;
    static final int ROW_KIND_WIDGET = 4;
    static final int ROW_KIND_UNKNOWN = 0;

    /**
     * Every handle is requested with one of these erased types, taking the receiver as Object.
     * Each invokeExact call below casts its arguments and result to exactly the matching type,
     * because invokeExact rejects any call whose symbolic type differs.
     */
    private static final MethodType OBJECT_GETTER = MethodType.methodType(Object.class, Object.class);
    private static final MethodType BOOLEAN_GETTER = MethodType.methodType(boolean.class, Object.class);
    private static final MethodType INT_GETTER = MethodType.methodType(int.class, Object.class);
    private static final MethodType LONG_GETTER = MethodType.methodType(long.class, Object.class);
    private static final MethodType FLOAT_GETTER = MethodType.methodType(float.class, Object.class);
    private static final MethodType OBJECT_SETTER = MethodType.methodType(void.class, Object.class, Object.class);
    private static final MethodType LIST_SETTER = MethodType.methodType(void.class, Object.class, List.class);
    private static final MethodType FLOAT_SETTER = MethodType.methodType(void.class, Object.class, float.class);
    private static final MethodType VOID_CALL = MethodType.methodType(void.class, Object.class);
    private static final MethodType KEYED_GETTER = MethodType.methodType(Object.class, Object.class, Object.class);
    private static final int NULL_COLOR_ARGB = 0;
    private static final String EXTENDS_ERROR_INFIX = " does not extend ";

    private final Class<?> singleRowClass;
    private final Class<?> doubleRowClass;
    private final Class<?> groupRowClass;
    private final Class<?> widgetClass;
    /**
     * Class objects kept as fields are the ones later used for isInstance checks in rowKind,
     * isParameterRow, isControllable and readEditState; the others are only needed while building
     * handles.
     */
    private final Class<?> parameterRowClass;
    private final Class<?> controllableClass;
    private final Class<?> modelingDocumentClass;
    private final Class<?> modelClass;
    private final Class<?> editModeClass;
    private final MethodHandle childrenBoxGetter;
    private final MethodHandle rowListGetter;
    private final MethodHandle selectedObjectsGetter;
    private final MethodHandle highlightGetter;
    private final MethodHandle highlightSetter;
    private final MethodHandle highlightGuidGetter;
    private final MethodHandle selectedRowsGetter;
    private final MethodHandle showKeyformsGetter;
    private final MethodHandle rowLayoutChildrenGetter;
    private final MethodHandle singleRowParameterGetter;
    private final MethodHandle singleRowBlockerGetter;
    private final MethodHandle singleRowSelectedObjectsSetter;
    private final MethodHandle singleRowMainWidgetGetter;
    private final MethodHandle doubleRowParameterGetter;
    private final MethodHandle doubleRowParameterSecGetter;
    private final MethodHandle doubleRowBlockerGetter;
    private final MethodHandle doubleRowCombinedEnableGetter;
    private final MethodHandle doubleRowResize;
    private final MethodHandle doubleRowMainWidgetGetter;
    private final MethodHandle groupRowParameterGroupGetter;
    private final MethodHandle groupRowFoldingPaneGetter;
    private final MethodHandle groupRowRowLayoutGetter;
    private final MethodHandle groupRowMainWidgetGetter;
    private final MethodHandle foldingPaneIsExpandGetter;
    private final MethodHandle blockerIsBlockGetter;
    private final MethodHandle widgetRepaint;
    private final MethodHandle widgetVisibleGetter;
    private final MethodHandle widgetComponentGetter;
    private final MethodHandle colorJColorGetter;
    private final MethodHandle parameterGroupNameGetter;
    private final MethodHandle parameterGroupVisibilityColorGetter;
    private final MethodHandle parameterGroupFolderOpenedGetter;
    private final MethodHandle parameterRowIdGetter;
    private final MethodHandle parameterRowValueGetter;
    private final MethodHandle parameterRowValueSetter;
    private final MethodHandle parameterRowSecIdGetter;
    private final MethodHandle parameterRowSecValueGetter;
    private final MethodHandle parameterRowSecValueSetter;
    private final MethodHandle modelParameterSetGetter;
    private final MethodHandle modelObjectsGetter;
    private final MethodHandle parameterSetGet;
    private final MethodHandle parameterValueGetter;
    private final MethodHandle sourceGuidGetter;
    private final MethodHandle sourceIdGetter;
    private final MethodHandle sourceNameGetter;
    private final MethodHandle sourceMinValueGetter;
    private final MethodHandle sourceMaxValueGetter;
    private final MethodHandle sourceDefaultValueGetter;
    private final MethodHandle sourceRepeatGetter;
    private final MethodHandle sourceCombinedGetter;
    private final MethodHandle sourceMorphTargetGetter;
    private final MethodHandle sourceParamTypeGetter;
    private final MethodHandle sourceVisibilityColorGetter;
    private final MethodHandle controllableSourceGetter;
    private final MethodHandle sourceKeyformGridGetter;
    private final MethodHandle sourceExtendedKeyformGridGetter;
    private final MethodHandle sourceMorphTargetSetGetter;
    private final MethodHandle sourceExtendedMorphTargetSetGetter;
    private final MethodHandle gridBindingsGetter;
    private final MethodHandle bindingGuidGetter;
    private final MethodHandle bindingKeysGetter;
    private final MethodHandle morphTargetsGetter;
    private final MethodHandle morphTargetGuidGetter;
    private final MethodHandle morphTargetKeyValueGetter;
    private final MethodHandle documentEditModeGetter;
    private final MethodHandle editModeEditingGetter;
    private final MethodHandle editModeCurrentUndoGetter;
    private final MethodHandle editModeLastModifiedGetter;
    private final MethodHandle editModeUndoManagerGetter;
    private final MethodHandle editModeLinkedUndoManagerGetter;
    private final MethodHandle undoManagerPositionGetter;
    private final MethodHandle undoManagerListGetter;

    /**
     * Loads all host classes first, then binds handles. The target supplies the controller class,
     * the highlight holder class, the highlight field name and descriptor, and the name of the
     * boolean keyform method, so those members can differ between host builds while the rest stays
     * fixed. Any missing class, field or method surfaces as a ReflectiveOperationException from
     * this constructor, and no partially built instance escapes.
     */
    ParameterRowHostAccess(ClassLoader loader, ParameterRowRepaintTarget target) throws ReflectiveOperationException {
        Objects.requireNonNull(target, "target");
        Class<?> controllerClass = HostHandles.load(loader, target.controllerOwner());
        Class<?> highlightClass = HostHandles.load(loader, target.highlightInnerOwner());
        Class<?> rowLayoutClass = HostHandles.load(loader, "com/live2d/cubism/view/palette/parameter/ui/RowLayoutVBox");
        this.parameterRowClass = HostHandles.load(loader, "com/live2d/cubism/view/palette/parameter/ui/B");
        this.singleRowClass = HostHandles.load(loader, "com/live2d/cubism/view/palette/parameter/ui/SingleParameterRowWidget");
        this.doubleRowClass = HostHandles.load(loader, "com/live2d/cubism/view/palette/parameter/ui/DoubleParameterRowWidget");
        this.groupRowClass = HostHandles.load(loader, "com/live2d/cubism/view/palette/parameter/ui/ParameterGroupRowWidget");
        this.widgetClass = HostHandles.load(loader, "com/live2d/ui/CWidget");
        Class<?> foldingPaneClass = HostHandles.load(loader, "com/live2d/ui/container/CFoldingPane");
        Class<?> blockerClass = HostHandles.load(loader, "com/live2d/ui/control/CBlocker");
        Class<?> colorClass = HostHandles.load(loader, "com/live2d/type/CColor");
        Class<?> parameterGroupClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/param/group/CParameterGroup");
        this.modelClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/CModel");
        Class<?> parameterSetClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/param/CParameterSet");
        Class<?> parameterClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/param/CParameter");
        Class<?> sourceClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/param/CParameterSource");
        this.controllableClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/ACParameterControllable");
        Class<?> controllableSourceClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/ACParameterControllableSource");
        Class<?> gridClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/interpolator/KeyformGridSource");
        Class<?> bindingClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/interpolator/KeyformBindingSource");
        Class<?> morphSetClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/morphTarget/IKeyFormMorphTargetSet");
        Class<?> morphTargetClass = HostHandles.load(loader, "com/live2d/cubism/doc/model/morphTarget/IKeyFormMorphTarget");
        this.modelingDocumentClass = HostHandles.load(loader, "com/live2d/cubism/doc/modeling/CModelingDocument");
        Class<?> editModeBaseClass = HostHandles.load(loader, "com/live2d/cubism/doc/modeling/CModelingEditMode_Base");
        this.editModeClass = HostHandles.load(loader, "com/live2d/cubism/doc/ACEditMode");
        Class<?> undoManagerClass = HostHandles.load(loader, "com/live2d/undo/CUndoManager");
        // Fail early if GroupUndo cannot be resolved.
        HostHandles.load(loader, "com/live2d/undo/GroupUndo");
        // getCurrentEditMode is declared to return CModelingEditMode_Base, while the edit-mode
        // handles are bound on ACEditMode; this check proves the declared result can be passed to
        // those handles before any of them is built.
        if (!editModeClass.isAssignableFrom(editModeBaseClass)) {
            throw new ReflectiveOperationException(
                editModeBaseClass.getName() + EXTENDS_ERROR_INFIX + editModeClass.getName());
        }
        // Field getters name the field and its descriptor, so a field with the same name but a
        // different type fails here instead of at first use.
        this.childrenBoxGetter = HostHandles.getter(controllerClass, "d", "Lcom/live2d/cubism/view/palette/parameter/ui/RowLayoutVBox;", OBJECT_GETTER);
        this.rowListGetter = HostHandles.getter(controllerClass, "h", "Lcom/live2d/type/CArrayList;", OBJECT_GETTER);
        this.selectedObjectsGetter = HostHandles.getter(controllerClass, "n", "Ljava/util/List;", OBJECT_GETTER);
        // Getter and setter share one field name and descriptor, and consumeHighlightGuid relies
        // on both pointing at the same slot.
        this.highlightGetter = HostHandles.getter(
            controllerClass, target.highlightField(), target.highlightFieldDescriptor(), OBJECT_GETTER);
        this.highlightSetter = HostHandles.setter(
            controllerClass, target.highlightField(), target.highlightFieldDescriptor(), OBJECT_SETTER);
        this.highlightGuidGetter = HostHandles.virtual(highlightClass, "a", "()Lcom/live2d/type/CParameterGuid;", OBJECT_GETTER);
        this.selectedRowsGetter = HostHandles.virtual(controllerClass, "g", "()Ljava/util/List;", OBJECT_GETTER);
        this.showKeyformsGetter = HostHandles.virtual(
            controllerClass, target.showKeyformsMethod(), "()Z", BOOLEAN_GETTER);
        this.rowLayoutChildrenGetter = HostHandles.virtual(rowLayoutClass, "getChildren", "()Ljava/util/List;", OBJECT_GETTER);

        // Row accessors bound on the common parameter-row class, with a primary and a secondary
        // id/value pair; the secondary pair serves rows that drive two parameters.
        this.parameterRowIdGetter = HostHandles.virtual(parameterRowClass, "getParameter1_id", "()Lcom/live2d/cubism/doc/model/id/CParameterId;", OBJECT_GETTER);
        this.parameterRowValueGetter = HostHandles.virtual(parameterRowClass, "getParam_currentValue", "()F", FLOAT_GETTER);
        this.parameterRowValueSetter = HostHandles.virtual(parameterRowClass, "setParam_currentValue", "(F)V", FLOAT_SETTER);
        this.parameterRowSecIdGetter = HostHandles.virtual(parameterRowClass, "getParameter2_id", "()Lcom/live2d/cubism/doc/model/id/CParameterId;", OBJECT_GETTER);
        this.parameterRowSecValueGetter = HostHandles.virtual(parameterRowClass, "getParamSec_currentValue", "()F", FLOAT_GETTER);
        this.parameterRowSecValueSetter = HostHandles.virtual(parameterRowClass, "setParamSec_currentValue", "(F)V", FLOAT_SETTER);

        // Each row widget class gets its own getParameter, getBlocker and getMainWidget handles,
        // because a handle bound on one class does not accept instances of an unrelated sibling
        // class.
        this.singleRowParameterGetter = HostHandles.virtual(singleRowClass, "getParameter", "()Lcom/live2d/cubism/doc/model/param/CParameterSource;", OBJECT_GETTER);
        this.singleRowBlockerGetter = HostHandles.virtual(singleRowClass, "getBlocker", "()Lcom/live2d/ui/control/CBlocker;", OBJECT_GETTER);
        this.singleRowSelectedObjectsSetter = HostHandles.virtual(singleRowClass, "setSelectedObjects$cubism", "(Ljava/util/List;)V", LIST_SETTER);
        this.singleRowMainWidgetGetter = HostHandles.virtual(singleRowClass, "getMainWidget", "()Lcom/live2d/ui/CWidget;", OBJECT_GETTER);

        this.doubleRowParameterGetter = HostHandles.virtual(doubleRowClass, "getParameter", "()Lcom/live2d/cubism/doc/model/param/CParameterSource;", OBJECT_GETTER);
        this.doubleRowParameterSecGetter = HostHandles.virtual(doubleRowClass, "getParameterSec", "()Lcom/live2d/cubism/doc/model/param/CParameterSource;", OBJECT_GETTER);
        this.doubleRowBlockerGetter = HostHandles.virtual(doubleRowClass, "getBlocker", "()Lcom/live2d/ui/control/CBlocker;", OBJECT_GETTER);
        this.doubleRowCombinedEnableGetter = HostHandles.virtual(doubleRowClass, "getCombinedEnable", "()Z", BOOLEAN_GETTER);
        this.doubleRowResize = HostHandles.virtual(doubleRowClass, "resize", "()V", VOID_CALL);
        this.doubleRowMainWidgetGetter = HostHandles.virtual(doubleRowClass, "getMainWidget", "()Lcom/live2d/ui/CWidget;", OBJECT_GETTER);

        this.groupRowParameterGroupGetter = HostHandles.virtual(groupRowClass, "getParameterGroup", "()Lcom/live2d/cubism/doc/model/param/group/CParameterGroup;", OBJECT_GETTER);
        this.groupRowFoldingPaneGetter = HostHandles.virtual(groupRowClass, "getFoldingPane", "()Lcom/live2d/ui/container/CFoldingPane;", OBJECT_GETTER);
        this.groupRowRowLayoutGetter = HostHandles.virtual(groupRowClass, "getRowLayout", "()Lcom/live2d/cubism/view/palette/parameter/ui/RowLayoutVBox;", OBJECT_GETTER);
        this.groupRowMainWidgetGetter = HostHandles.virtual(groupRowClass, "getMainWidget", "()Lcom/live2d/ui/CWidget;", OBJECT_GETTER);
        this.foldingPaneIsExpandGetter = HostHandles.virtual(foldingPaneClass, "isExpand", "()Z", BOOLEAN_GETTER);
        this.blockerIsBlockGetter = HostHandles.virtual(blockerClass, "isBlock", "()Z", BOOLEAN_GETTER);

        this.widgetRepaint = HostHandles.virtual(widgetClass, "repaint", "()V", VOID_CALL);
        this.widgetVisibleGetter = HostHandles.virtual(widgetClass, "isVisible", "()Z", BOOLEAN_GETTER);
        this.widgetComponentGetter = HostHandles.virtual(widgetClass, "getJComponent", "()Ljavax/swing/JComponent;", OBJECT_GETTER);
        this.colorJColorGetter = HostHandles.virtual(colorClass, "getJColor", "()Ljava/awt/Color;", OBJECT_GETTER);

        this.parameterGroupNameGetter = HostHandles.virtual(parameterGroupClass, "getName", "()Ljava/lang/String;", OBJECT_GETTER);
        this.parameterGroupVisibilityColorGetter = HostHandles.virtual(parameterGroupClass, "getVisibilityColor", "()Lcom/live2d/type/CColor;", OBJECT_GETTER);
        this.parameterGroupFolderOpenedGetter = HostHandles.virtual(parameterGroupClass, "getFolderIsOpened", "()Z", BOOLEAN_GETTER);

        this.modelParameterSetGetter = HostHandles.virtual(modelClass, "getParameterSet", "()Lcom/live2d/cubism/doc/model/param/CParameterSet;", OBJECT_GETTER);
        this.modelObjectsGetter = HostHandles.virtual(modelClass, "getAllObjects", "()Ljava/util/List;", OBJECT_GETTER);
        // Keyed lookup takes the parameter set and a parameter id and returns the host parameter
        // object, or whatever the host returns for an unknown id.
        this.parameterSetGet = HostHandles.virtual(parameterSetClass, "get", "(Lcom/live2d/cubism/doc/model/id/CParameterId;)Lcom/live2d/cubism/doc/model/param/CParameter;", KEYED_GETTER);
        this.parameterValueGetter = HostHandles.virtual(parameterClass, "getValue", "()F", FLOAT_GETTER);

        this.sourceGuidGetter = HostHandles.virtual(sourceClass, "getGuid", "()Lcom/live2d/type/CParameterGuid;", OBJECT_GETTER);
        this.sourceIdGetter = HostHandles.virtual(sourceClass, "getId", "()Lcom/live2d/cubism/doc/model/id/CParameterId;", OBJECT_GETTER);
        this.sourceNameGetter = HostHandles.virtual(sourceClass, "getName", "()Ljava/lang/String;", OBJECT_GETTER);
        this.sourceMinValueGetter = HostHandles.virtual(sourceClass, "getMinValue", "()F", FLOAT_GETTER);
        this.sourceMaxValueGetter = HostHandles.virtual(sourceClass, "getMaxValue", "()F", FLOAT_GETTER);
        this.sourceDefaultValueGetter = HostHandles.virtual(sourceClass, "getDefaultValue", "()F", FLOAT_GETTER);
        this.sourceRepeatGetter = HostHandles.virtual(sourceClass, "isRepeat", "()Z", BOOLEAN_GETTER);
        this.sourceCombinedGetter = HostHandles.virtual(sourceClass, "getCombined", "()Z", BOOLEAN_GETTER);
        this.sourceMorphTargetGetter = HostHandles.virtual(sourceClass, "isMorphTarget", "()Z", BOOLEAN_GETTER);
        this.sourceParamTypeGetter = HostHandles.virtual(sourceClass, "getParamType", "()Lcom/live2d/cubism/doc/model/param/CParameterSource$Type;", OBJECT_GETTER);
        this.sourceVisibilityColorGetter = HostHandles.virtual(sourceClass, "getVisibilityColorAlpha50", "()Lcom/live2d/type/CColor;", OBJECT_GETTER);

        this.controllableSourceGetter = HostHandles.virtual(controllableClass, "getSource", "()Lcom/live2d/cubism/doc/model/ACParameterControllableSource;", OBJECT_GETTER);
        this.sourceKeyformGridGetter = HostHandles.virtual(controllableSourceClass, "getKeyformGridSource", "()Lcom/live2d/cubism/doc/model/interpolator/KeyformGridSource;", OBJECT_GETTER);
        this.sourceExtendedKeyformGridGetter = HostHandles.virtual(controllableSourceClass, "getExtendedKeyformGridSourceIfAvailable", "()Lcom/live2d/cubism/doc/model/interpolator/KeyformGridSource;", OBJECT_GETTER);
        this.sourceMorphTargetSetGetter = HostHandles.virtual(controllableSourceClass, "getKeyformMorphTargetSet", "()Lcom/live2d/cubism/doc/model/morphTarget/KeyFormMorphTargetSet;", OBJECT_GETTER);
        this.sourceExtendedMorphTargetSetGetter = HostHandles.virtual(controllableSourceClass, "getExtendedKeyformMorphTargetSetIfAvailable", "()Lcom/live2d/cubism/doc/model/morphTarget/extendedInterpolation/ExtendedKeyFormMorphTargetSet;", OBJECT_GETTER);

        this.gridBindingsGetter = HostHandles.virtual(gridClass, "getKeyformBindings", "()Ljava/util/List;", OBJECT_GETTER);
        this.bindingGuidGetter = HostHandles.virtual(bindingClass, "getParameterGuid", "()Lcom/live2d/type/CParameterGuid;", OBJECT_GETTER);
        this.bindingKeysGetter = HostHandles.virtual(bindingClass, "getKeys", "()Ljava/util/List;", OBJECT_GETTER);

        this.morphTargetsGetter = HostHandles.virtual(morphSetClass, "getMorphTargets", "()Ljava/util/List;", OBJECT_GETTER);
        this.morphTargetGuidGetter = HostHandles.virtual(morphTargetClass, "getParameterGuid", "()Lcom/live2d/type/CParameterGuid;", OBJECT_GETTER);
        // getKeyValue returns a boxed Float, so this handle keeps an Object result type rather
        // than FLOAT_GETTER.
        this.morphTargetKeyValueGetter = HostHandles.virtual(morphTargetClass, "getKeyValue", "()Ljava/lang/Float;", OBJECT_GETTER);

        // Edit-mode and undo-manager handles feed readEditState and readUndoState only.
        this.documentEditModeGetter = HostHandles.virtual(modelingDocumentClass, "getCurrentEditMode", "()Lcom/live2d/cubism/doc/modeling/CModelingEditMode_Base;", OBJECT_GETTER);
        this.editModeEditingGetter = HostHandles.virtual(editModeClass, "isEditing", "()Z", BOOLEAN_GETTER);
        this.editModeCurrentUndoGetter = HostHandles.virtual(editModeClass, "getCurrentUndo", "()Lcom/live2d/undo/GroupUndo;", OBJECT_GETTER);
        this.editModeLastModifiedGetter = HostHandles.virtual(editModeClass, "getLastModifiedTimeMs", "()J", LONG_GETTER);
        this.editModeUndoManagerGetter = HostHandles.virtual(editModeClass, "getUndoManager", "()Lcom/live2d/undo/CUndoManager;", OBJECT_GETTER);
        this.editModeLinkedUndoManagerGetter = HostHandles.virtual(editModeClass, "getLinkedUndoManager", "()Lcom/live2d/undo/CUndoManager;", OBJECT_GETTER);
        this.undoManagerPositionGetter = HostHandles.virtual(undoManagerClass, "getCurrentPos", "()I", INT_GETTER);
        this.undoManagerListGetter = HostHandles.virtual(undoManagerClass, "getUndoList", "()Ljava/util/List;", OBJECT_GETTER);
    }

    /**
     * Reads the controller's row layout box field directly and returns it unchanged, possibly
     * null.
     */
    Object childrenBox(Object controller) throws Throwable {
        return (Object) childrenBoxGetter.invokeExact(controller);
    }

    /**
     * The returned list is the host's own object, not a copy made here, so callers should only
     * read it.
     */
    List<?> rowChildren(Object rowLayout) throws Throwable {
        return (List<?>) read(rowLayoutChildrenGetter, rowLayout);
    }

    /**
     * Controller list of rows as the host stores it; unlike rowChildren it is not grouped by
     * layout nesting.
     */
    List<?> flatRows(Object controller) throws Throwable {
        return (List<?>) read(rowListGetter, controller);
    }

    List<?> selectedObjects(Object controller) throws Throwable {
        return (List<?>) read(selectedObjectsGetter, controller);
    }

    List<?> selectedPaletteRows(Object controller) throws Throwable {
        return (List<?>) read(selectedRowsGetter, controller);
    }

    /**
     * Invokes the boolean method whose name came from the target, so its meaning depends on the
     * host build.
     */
    boolean showKeyforms(Object controller) throws Throwable {
        return (boolean) showKeyformsGetter.invokeExact(controller);
    }

    /**
     * Read-and-clear of the controller's highlight. When a highlight is present, it is cleared
     * before its guid is read, so the same highlight is never reported twice, and a second call
     * returns null until the host sets a new one. If the guid read throws, the highlight is
     * already gone.
     */
    Object consumeHighlightGuid(Object controller) throws Throwable {
        Object highlight = (Object) highlightGetter.invokeExact(controller);
        if (highlight == null) {
            return null;
        }
        highlightSetter.invokeExact(controller, (Object) null);
        return (Object) highlightGuidGetter.invokeExact(highlight);
    }

    Object parameterSet(Object model) throws Throwable {
        return (Object) modelParameterSetGetter.invokeExact(model);
    }

    List<?> modelObjects(Object model) throws Throwable {
        return (List<?>) read(modelObjectsGetter, model);
    }

    /**
     * Calls the source getters in argument order, left to right, and stores each float as its raw
     * bit pattern. This keeps the exact value, including NaN payloads and the sign of zero: 1.0f
     * becomes 1065353216, 0.0f becomes 0, and -0.0f becomes -2147483648. Callers recover the
     * floats with Float.intBitsToFloat.
     */
    ParameterSourceFacts readParameterSource(Object source) throws Throwable {
        return new ParameterSourceFacts(
            (Object) sourceGuidGetter.invokeExact(source),
            (Object) sourceIdGetter.invokeExact(source),
            (String) read(sourceNameGetter, source),
            Float.floatToRawIntBits((float) sourceMinValueGetter.invokeExact(source)),
            Float.floatToRawIntBits((float) sourceMaxValueGetter.invokeExact(source)),
            Float.floatToRawIntBits((float) sourceDefaultValueGetter.invokeExact(source)),
            (boolean) sourceRepeatGetter.invokeExact(source),
            (boolean) sourceCombinedGetter.invokeExact(source),
            (boolean) sourceMorphTargetGetter.invokeExact(source),
            (Object) sourceParamTypeGetter.invokeExact(source),
            colorArgb((Object) sourceVisibilityColorGetter.invokeExact(source)));
    }

    /**
     * Plain type test against the controllable base class; a null candidate gives false.
     */
    boolean isControllable(Object candidate) {
        return controllableClass.isInstance(candidate);
    }

    /**
     * The model walk goes controllable, then source, then keyform grid or morph-target set, then
     * bindings or morph targets, then guid and key data; each step below takes the previous step's
     * result.
     */
    Object controllableSource(Object controllable) throws Throwable {
        return (Object) controllableSourceGetter.invokeExact(controllable);
    }

    Object keyformGrid(Object source) throws Throwable {
        return (Object) sourceKeyformGridGetter.invokeExact(source);
    }

    /**
     * Separate handle from keyformGrid; callers that need both the plain and the extended grid
     * must call both methods.
     */
    Object extendedKeyformGrid(Object source) throws Throwable {
        return (Object) sourceExtendedKeyformGridGetter.invokeExact(source);
    }

    Object morphTargetSet(Object source) throws Throwable {
        return (Object) sourceMorphTargetSetGetter.invokeExact(source);
    }

    Object extendedMorphTargetSet(Object source) throws Throwable {
        return (Object) sourceExtendedMorphTargetSetGetter.invokeExact(source);
    }

    List<?> keyformBindings(Object grid) throws Throwable {
        return (List<?>) read(gridBindingsGetter, grid);
    }

    Object bindingGuid(Object binding) throws Throwable {
        return (Object) bindingGuidGetter.invokeExact(binding);
    }

    List<?> bindingKeys(Object binding) throws Throwable {
        return (List<?>) read(bindingKeysGetter, binding);
    }

    List<?> morphTargets(Object morphSet) throws Throwable {
        return (List<?>) read(morphTargetsGetter, morphSet);
    }

    Object morphTargetGuid(Object morphTarget) throws Throwable {
        return (Object) morphTargetGuidGetter.invokeExact(morphTarget);
    }

    /**
     * The boxed result passes through unchanged, so a null key value from the host reaches the
     * caller as null rather than being unboxed.
     */
    Float morphTargetKeyValue(Object morphTarget) throws Throwable {
        return (Float) read(morphTargetKeyValueGetter, morphTarget);
    }

    /**
     * Specific row classes are tested before the generic widget class, so a row that is also a
     * widget gets its specific kind; anything else, including null, is ROW_KIND_UNKNOWN.
     */
    int rowKind(Object widget) {
        if (singleRowClass.isInstance(widget)) {
            return ROW_KIND_SINGLE;
        }
        if (doubleRowClass.isInstance(widget)) {
            return ROW_KIND_DOUBLE;
        }
        if (groupRowClass.isInstance(widget)) {
            return ROW_KIND_GROUP;
        }
        if (widgetClass.isInstance(widget)) {
            return ROW_KIND_WIDGET;
        }
        return ROW_KIND_UNKNOWN;
    }

    /**
     * A null list is ignored rather than sent to the host. The handle is bound on the single-row
     * class, so callers should pass only rows that rowKind reports as ROW_KIND_SINGLE.
     */
    void applySelectedObjects(Object row, List<?> selectedObjects) throws Throwable {
        if (selectedObjects == null) {
            return;
        }
        singleRowSelectedObjectsSetter.invokeExact(row, selectedObjects);
    }

    /**
     * A missing blocker counts as unlocked, and the short-circuit keeps the isBlock handle from
     * being invoked on null. The parameter source and main widget are returned as the host gives
     * them and may be null.
     */
    SingleRowProbe readSingleRow(Object row) throws Throwable {
        Object blocker = (Object) singleRowBlockerGetter.invokeExact(row);
        boolean locked = blocker != null && (boolean) blockerIsBlockGetter.invokeExact(blocker);
        Object mainWidget = (Object) singleRowMainWidgetGetter.invokeExact(row);
        Object paramSource = (Object) singleRowParameterGetter.invokeExact(row);
        return new SingleRowProbe(paramSource, mainWidget, locked);
    }

    /**
     * The getters run in a different order from the record fields; param1 goes into the record's
     * primary slot and param2 into secondary. As for single rows, a null blocker means unlocked.
     */
    DoubleRowProbe readDoubleRow(Object row) throws Throwable {
        Object param2 = (Object) doubleRowParameterSecGetter.invokeExact(row);
        Object mainWidget = (Object) doubleRowMainWidgetGetter.invokeExact(row);
        Object blocker = (Object) doubleRowBlockerGetter.invokeExact(row);
        boolean locked = blocker != null && (boolean) blockerIsBlockGetter.invokeExact(blocker);
        boolean combinedEnable = (boolean) doubleRowCombinedEnableGetter.invokeExact(row);
        Object param1 = (Object) doubleRowParameterGetter.invokeExact(row);
        return new DoubleRowProbe(param1, param2, mainWidget, locked, combinedEnable);
    }

    /**
     * Builds a snapshot of a group row with explicit fallbacks. With no folding pane, expanded is
     * false. With no parameter group, hasGroupData is false, folderOpened is false, the name is
     * null and the colour is 0. With no row layout, children is null, which differs from an empty
     * child list.
     */
    GroupRowProbe readGroupRow(Object row) throws Throwable {
        Object mainWidget = (Object) groupRowMainWidgetGetter.invokeExact(row);
        Object foldingPane = (Object) groupRowFoldingPaneGetter.invokeExact(row);
        boolean expanded = foldingPane != null && (boolean) foldingPaneIsExpandGetter.invokeExact(foldingPane);
        Object group = (Object) groupRowParameterGroupGetter.invokeExact(row);
        boolean hasGroupData = group != null;
        boolean folderOpened = false;
        String groupName = null;
        int groupColorArgb = NULL_COLOR_ARGB;
        if (hasGroupData) {
            folderOpened = (boolean) parameterGroupFolderOpenedGetter.invokeExact(group);
            groupName = (String) read(parameterGroupNameGetter, group);
            Object visibilityColor = (Object) parameterGroupVisibilityColorGetter.invokeExact(group);
            groupColorArgb = colorArgb(visibilityColor);
        }
        Object rowLayout = (Object) groupRowRowLayoutGetter.invokeExact(row);
        List<?> children = rowLayout == null ? null : (List<?>) read(rowLayoutChildrenGetter, rowLayout);
        return new GroupRowProbe(children, mainWidget, expanded, hasGroupData, groupName, folderOpened, groupColorArgb);
    }

    /**
     * With no Swing component, hasComponent is false and the background and geometry are reported
     * as 0. Otherwise the y value is relative to the component's parent, and a null background
     * becomes 0. Swing's getBackground falls back to the parent's colour when none is set on the
     * component itself.
     */
    WidgetVisualFacts readWidgetVisuals(Object widget) throws Throwable {
        boolean visible = (boolean) widgetVisibleGetter.invokeExact(widget);
        JComponent component = (JComponent) read(widgetComponentGetter, widget);
        if (component == null) {
            return new WidgetVisualFacts(visible, false, NULL_COLOR_ARGB, 0, 0, 0);
        }
        Color background = component.getBackground();
        int backgroundArgb = background == null ? NULL_COLOR_ARGB : background.getRGB();
        return new WidgetVisualFacts(
            visible,
            true,
            backgroundArgb,
            component.getY(),
            component.getWidth(),
            component.getHeight());
    }

    /**
     * Type test against the shared parameter-row class, which is checked independently of
     * rowKind's classification.
     */
    boolean isParameterRow(Object row) {
        return parameterRowClass.isInstance(row);
    }

    /**
     * The secondary flag selects the second parameter's handles; the same flag must be used with
     * parameterRowValue and setParameterRowValue to address the same parameter.
     */
    Object parameterRowId(Object row, boolean secondary) throws Throwable {
        return secondary
            ? (Object) parameterRowSecIdGetter.invokeExact(row)
            : (Object) parameterRowIdGetter.invokeExact(row);
    }

    float parameterRowValue(Object row, boolean secondary) throws Throwable {
        return secondary
            ? (float) parameterRowSecValueGetter.invokeExact(row)
            : (float) parameterRowValueGetter.invokeExact(row);
    }

    /**
     * Writes through the row's own setter, so any side effects belong to the host; value must be
     * passed as a primitive float to match FLOAT_SETTER exactly.
     */
    void setParameterRowValue(Object row, boolean secondary, float value) throws Throwable {
        if (secondary) {
            parameterRowSecValueSetter.invokeExact(row, value);
        } else {
            parameterRowValueSetter.invokeExact(row, value);
        }
    }

    Object parameter(Object paramSet, Object paramId) throws Throwable {
        return (Object) parameterSetGet.invokeExact(paramSet, paramId);
    }

    float parameterValue(Object parameter) throws Throwable {
        return (float) parameterValueGetter.invokeExact(parameter);
    }

    /**
     * Only valid for double rows, since the handle is bound on the double-row class.
     */
    void resizeDoubleRow(Object row) throws Throwable {
        doubleRowResize.invokeExact(row);
    }

    void repaintWidget(Object widget) throws Throwable {
        widgetRepaint.invokeExact(widget);
    }

    /**
     * Collects a consistent snapshot of editing and undo state, or returns null at the first check
     * that fails: wrong document or model type, no object list, a missing or non-ACEditMode edit
     * mode, no undo manager, or an undo position outside its list. The object count is taken
     * before the edit-mode fields. Editing flag, current undo and modification time are read
     * before the undo manager.
     */
    EditStateProbe readEditState(Object document, Object model) throws Throwable {
        if (!modelingDocumentClass.isInstance(document) || !modelClass.isInstance(model)) {
            return null;
        }
        List<?> allObjects = (List<?>) read(modelObjectsGetter, model);
        if (allObjects == null) {
            return null;
        }
        // Only the size is kept; the object list itself is not stored in the probe.
        long allObjectsCount = allObjects.size();
        Object editMode = (Object) documentEditModeGetter.invokeExact(document);
        if (!editModeClass.isInstance(editMode)) {
            return null;
        }
        boolean editing = (boolean) editModeEditingGetter.invokeExact(editMode);
        Object currentUndo = (Object) editModeCurrentUndoGetter.invokeExact(editMode);
        long lastModifiedTimeMs = (long) editModeLastModifiedGetter.invokeExact(editMode);
        Object undoManager = (Object) editModeUndoManagerGetter.invokeExact(editMode);
        if (undoManager == null) {
            return null;
        }
        UndoState undo = readUndoState(undoManager);
        if (undo == null) {
            return null;
        }
        Object linkedUndoManager = (Object) editModeLinkedUndoManagerGetter.invokeExact(editMode);
        // A missing linked manager, or one that is the same object as the main manager, is
        // reported as absent: null linked fields and 0 for its position and size, so the same
        // history is not recorded twice.
        if (linkedUndoManager == null || linkedUndoManager == undoManager) {
            return new EditStateProbe(
                editMode,
                undoManager,
                undo.topUndo,
                null,
                null,
                editing,
                currentUndo,
                lastModifiedTimeMs,
                allObjectsCount,
                undo.position,
                undo.size,
                0L,
                0L);
        }
        // A linked manager whose state fails validation makes the whole probe null, not just its
        // linked half.
        UndoState linked = readUndoState(linkedUndoManager);
        if (linked == null) {
            return null;
        }
        return new EditStateProbe(
            editMode,
            undoManager,
            undo.topUndo,
            linkedUndoManager,
            linked.topUndo,
            editing,
            currentUndo,
            lastModifiedTimeMs,
            allObjectsCount,
            undo.position,
            undo.size,
            linked.position,
            linked.size);
    }

    /**
     * Returns null when the undo list is null or the position lies outside 0..size. The position
     * counts applied entries, so the top undo is the entry just below it. For example, with size 5
     * and position 3, topUndo is list.get(2). Position 0 gives a null topUndo, and position 6 with
     * size 5 gives a null state.
     */
    private UndoState readUndoState(Object undoManager) throws Throwable {
        int position = (int) undoManagerPositionGetter.invokeExact(undoManager);
        List<?> undoList = (List<?>) read(undoManagerListGetter, undoManager);
        if (undoList == null) {
            return null;
        }
        int size = undoList.size();
        if (position < 0 || position > size) {
            return null;
        }
        Object topUndo = position > 0 ? undoList.get(position - 1) : null;
        return new UndoState(topUndo, position, size);
    }

    /**
     * Converts a host colour to packed ARGB through its AWT Color; for example, opaque red gives
     * 0xFFFF0000. A null host colour or a null AWT colour both yield 0.
     */
    private int colorArgb(Object color) throws Throwable {
        if (color == null) {
            return NULL_COLOR_ARGB;
        }
        Color jColor = (Color) read(colorJColorGetter, color);
        return jColor == null ? NULL_COLOR_ARGB : jColor.getRGB();
    }

    /**
     * Every handle passed here has the OBJECT_GETTER type, so the exact (Object) cast keeps
     * invokeExact valid; callers narrow the result to List, String, Float or JComponent
     * afterwards.
     */
    private static Object read(MethodHandle handle, Object receiver) throws Throwable {
        return (Object) handle.invokeExact(receiver);
    }

    /**
     * Snapshot of a single row; paramSource is the host parameter source, and locked is true only
     * when a blocker exists and reports blocking.
     */
    record SingleRowProbe(Object paramSource, Object mainWidget, boolean locked) {
    }

    /**
     * Snapshot of a double row, with primary and secondary sources in the order returned by
     * getParameter and getParameterSec.
     */
    record DoubleRowProbe(Object primary, Object secondary, Object mainWidget, boolean locked, boolean combinedEnable) {
    }

    /**
     * Snapshot of a group row; children is null when the row has no layout, and the group fields
     * hold the readGroupRow fallbacks when hasGroupData is false.
     */
    record GroupRowProbe(List<?> children, Object mainWidget, boolean expanded, boolean hasGroupData,
                         String groupName, boolean folderOpened, int groupColorArgb) {
    }

    /**
     * Visual snapshot of a widget; the colour and geometry fields are meaningful only when
     * hasComponent is true.
     */
    record WidgetVisualFacts(boolean visible, boolean hasComponent, int backgroundArgb,
                             int y, int width, int height) {
    }

    // CParameterSource の値をまとめて保持する。浮動小数は raw int ビット、色は ARGB で持つ。
    record ParameterSourceFacts(Object guid, Object id, String name, int minBits, int maxBits, int defaultBits,
                                boolean repeat, boolean combined, boolean morphTarget, Object paramType, int visibilityColorArgb) {
    }

    /**
     * Validated undo-manager state used only inside readEditState; position always lies in
     * 0..size.
     */
    private record UndoState(Object topUndo, int position, int size) {
    }

    /**
     * Positions and sizes are widened to long, and the linked fields are null or 0 when there is
     * no distinct linked manager. topUndo is null when nothing has been applied yet.
     */
    record EditStateProbe(Object editMode, Object undoManager, Object topUndo,
                          Object linkedUndoManager, Object linkedTopUndo,
                          boolean editing, Object currentUndo, long lastModifiedTimeMs,
                          long allObjectsCount,
                          long undoPos, long undoSize,
                          long linkedUndoPos, long linkedUndoSize) {
    }
}
