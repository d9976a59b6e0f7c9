/*
 * Adds auto-mesh algorithm and preset controls to a host mesh tab whose UI classes are reached
 * only by class and method name at run time. attach posts decorate to the EDT. decorate finds the
 * centre container and then takes one of two paths: it inserts the Inline groups into a native
 * vertical layout, or it appends the plain row that build returns. Both paths read and drive the
 * shared AutoMeshSelectorController. Every host callback is a Function1 proxy that answers the
 * Kotlin Unit singleton and runs its body through guard, so a failure becomes one diagnostic line.
 * invoke, tryInvoke and instantiate are the reflective primitives, and describe turns any failure
 * and its cause chain into single-line text.
 */
package dev.calnolix.automesh;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;
import dev.calnolix.ui.host.EdtDispatch;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Builds, attaches, and drives the "auto mesh" selector row in the native mesh
 * tab.
 *
 * <p>The host widgets are reached reflectively by name: the row layout, the
 * combo / button labels, the {@code kotlin.Unit.INSTANCE} value every Kotlin
 * lambda parameter must answer, and {@code Function1} callbacks implemented
 * with a dynamic proxy. A missing symbol degrades to doing nothing and one
 * diagnostic line.
 */
public final class AutoMeshSelectorRow {

    /**
     * Host class names are plain strings, loaded through the container's own class loader, so this
     * class has no compile-time reference to the host UI library.
     */
    private static final String LABEL_TYPE = "com.live2d.ui.control.CLabel";
    private static final String COMBO_TYPE = "com.live2d.ui.control.CComboBox";
    private static final String BUTTON_TYPE = "com.live2d.ui.control.CButton";
    private static final String ROW_TYPE = "com.live2d.ui.container.CHBox";
    private static final String SPACER_TYPE = "com.live2d.ui.container.CSpacer";
    private static final String CONTAINER_TYPE = "com.live2d.ui.container.CContainer";
    private static final String WIDGET_TYPE = "com.live2d.ui.CWidget";
    /**
     * Every host callback parameter is typed as this Function1 interface, and each proxy built by
     * callback or build must answer the Unit singleton named below.
     */
    private static final String FUNCTION1_TYPE = "kotlin.jvm.functions.Function1";
    private static final String UNIT_TYPE = "kotlin.Unit";

    /** The Kotlin singleton every {@code Function1} implementation must return. */
    private static final String UNIT_INSTANCE_FIELD = "INSTANCE";
    /**
     * The JVM's internal constructor name, used only in diagnostic text when instantiate and
     * declaredConstructors render a constructor signature.
     */
    private static final String CONSTRUCTOR_NAME = "<init>";
    private static final String INVOKE_METHOD = "invoke";
    /**
     * Method names looked up on host widgets. If a name is absent, invoke throws
     * NoSuchMethodException naming the declared overloads, and tryInvoke answers null instead.
     */
    private static final String CENTER_GETTER = "getCenter";
    private static final String COMPONENT_GETTER = "getJComponent";
    private static final String UNARY_PLUS = "unaryPlus";
    private static final String REVALIDATE = "revalidate";
    private static final String REPAINT = "repaint";
    private static final String SET_ON_SELECTED = "setOnSelected";
    private static final String ADD_ON_ACTION = "addOnAction";
    private static final String SET_TOOLTIP = "setToolTipText";
    private static final String GET_SELECTED_INDEX = "getSelectedIndex";
    private static final String SET_SELECTED_INDEX = "setSelectedIndex";
    private static final String SET_ENABLED = "setEnabled";
    private static final String GET_MODEL = "getModel";
    private static final String SET_MODEL = "setModel";
    private static final String UPDATE_POPUP_WIDTH = "updatePopupWidth";
    private static final String MARGIN_METHOD = "setMarginInt";
    /**
     * Spacing used only by the plain row: the margin passed to setMarginInt, and the size of the
     * two spacers that separate the label and combo pairs from each other and from the button.
     */
    private static final int ROW_MARGIN = 6;
    private static final int SPACER_WIDTH = 4;
    private static final int SPACER_HEIGHT = 0;

    /**
     * Parameter-type arrays for reflective lookups. Constructors are matched by getConstructor on
     * exact parameter types, so primitive int, float and boolean must not be swapped for their
     * boxed forms.
     */
    private static final Class<?>[] NO_PARAMETERS = new Class<?>[0];
    private static final Class<?>[] TEXT_PARAMETER = new Class<?>[] {String.class};
    private static final Class<?>[] COUNT_PARAMETER = new Class<?>[] {int.class};
    private static final Class<?>[] FLAG_PARAMETER = new Class<?>[] {boolean.class};
    private static final Class<?>[] SIZE_PARAMETER = new Class<?>[] {int.class, int.class};
    /** Constructor signature of combo boxes and their models. */
    private static final Class<?>[] ITEM_PARAMETER = new Class<?>[] {List.class};

    /** Caller-locale text keys for the row's live-configured controls. */
    private static final String ALGORITHM_LABEL_KEY = "selector.algorithm.label";
    private static final String ALGORITHM_TOOLTIP_KEY = "selector.algorithm.tooltip";
    private static final String PRESET_LABEL_KEY = "selector.preset.label";
    private static final String PRESET_TOOLTIP_KEY = "selector.preset.tooltip";
    private static final String PARAMETERS_BUTTON_KEY = "selector.parameters.button";
    private static final String PARAMETERS_TOOLTIP_KEY = "selector.parameters.tooltip";

    /** Upper bound on declared members echoed into one diagnostic. */
    private static final int MAX_DECLARED_HINTS = 4;

    /**
     * Diagnostic fragments: the word used when no overload is found, the joiner between causes in
     * describe, and the prefix before the declared-member list in NoSuchMethodException messages.
     */
    private static final String NO_DECLARED_MEMBERS = "none";
    private static final String CAUSE_SEPARATOR = " caused by ";
    private static final String DECLARED_SEPARATOR = "; declared: ";

    /**
     * The controller is shared by both row variants. The locale is handed unchanged to
     * AutoMeshText.text, null included. Every single-line message goes to diagnostics through
     * diagnostic().
     */
    private final AutoMeshSelectorController controller;
    private final Locale locale;
    private final Consumer<String> diagnostics;

    /**
     * @param controller swing-free selector state the row reads and drives
     * @param locale     caller locale for the fixed row labels; may be {@code null}
     * @param diagnostics one-line degradation sink
     */
    public AutoMeshSelectorRow(
            final AutoMeshSelectorController controller,
            final Locale locale,
            final Consumer<String> diagnostics) {
        // The controller and the sink are required up front, while the locale is stored as given.
        this.controller = Objects.requireNonNull(controller, "controller");
        this.locale = locale;
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    /**
     * {@code true} when an {@link #attach} call would add a row.
     */
    public boolean wouldAttach() {
        // Mirrors controller.rowVisible. attach checks it before posting, so a hidden row costs no
        // EDT work and writes no diagnostic.
        return this.controller.rowVisible();
    }

    /**
     * Adds the selector controls to the centre container of a host container.
     * The work is posted to the EDT; every degradation appends one diagnostic
     * line.
     *
     * @param container the probed mesh-tab container
     */
    public void attach(final Object container) {
        // A null container is reported at once on the calling thread. A row that is not visible
        // returns silently.
        if (container == null) {
            diagnostic("auto mesh selector: container is missing, the row is not added");
            return;
        }
        if (!wouldAttach()) {
            return;
        }
        // decorate runs later on the EDT, so attach returns before the row exists, and failures
        // surface only through diagnostics.
        EdtDispatch.post("auto mesh selector row", () -> this.decorate(container));
    }

    /**
     * Picks between the inline groups and the plain row based on the mount's layout, then
     * revalidates and repaints. Any reflective, runtime or linkage failure is reported once as
     * "attach failed", and errors that FatalErrors treats as fatal are rethrown.
     */
    private void decorate(final Object container) {
        try {
            final Object mount = mountTarget(container);
            if (mount == null) {
                diagnostic("auto mesh selector: " + container.getClass().getName()
                        + " exposes no centre container, the row is not added");
                return;
            }
            // A CVBox with at least the two native blocks receives the Inline groups. Any other
            // centre container receives the plain row instead.
            if (carriesNativeLayout(mount)) {
                new Inline(container, mount).attach();
            } else {
                // A mount without the native VBox carries no native preset /
                // settings blocks to mirror; fall back to the plain row.
                final Object row = build(container);
                // unaryPlus is the host's append operator. Its parameter type is resolved from
                // WIDGET_TYPE through the container's loader, so the lookup matches the host's own
                // CWidget class.
                invoke(mount, UNARY_PLUS, parameterTypes(container, WIDGET_TYPE), row);
            }
            // revalidate and repaint are optional: tryInvoke drops a missing method, and the
            // success line below still follows.
            tryInvoke(mount, REVALIDATE, NO_PARAMETERS);
            tryInvoke(mount, REPAINT, NO_PARAMETERS);
            diagnostic("auto mesh selector: row attached to "
                    + container.getClass().getSimpleName());
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Fatal errors escape here. Only ordinary failures become the "attach failed" line,
            // and the mount may already hold part of the row when this happens.
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh selector: attach failed with " + describe(failure)
                    + ", the row is not added");
        }
    }

    /**
     * Resolves the centre container the row is added to.
     *
     * @param container the probed mesh-tab container
     * @return the centre {@code CContainer}, or {@code null} when the host
     *         exposes none
     */
    private static Object mountTarget(final Object container) throws ReflectiveOperationException {
        // getCenter is mandatory, so a missing method throws and decorate reports it. A null
        // result, or a centre that is not a CContainer, yields null and the "no centre container"
        // line.
        final Object center = invoke(container, CENTER_GETTER, NO_PARAMETERS);
        if (center == null) {
            return null;
        }
        // Loading with initialize=false through the container's loader returns the host's own
        // class object without running static initializers, so isInstance compares against the
        // class the host uses.
        final Class<?> containerType = Class.forName(
                CONTAINER_TYPE, false, container.getClass().getClassLoader());
        return containerType.isInstance(center) ? center : null;
    }

    /**
     * Minimum native layout children: the preset and settings blocks the inline
     * group sits between.
     */
    private static final int NATIVE_LAYOUT_MINIMUM_CHILDREN = 2;

    /**
     * Mount is the native mesh-layout {@code CVBox} with at least the preset
     * and settings blocks, so the inline group can be inserted between them.
     */
    private static boolean carriesNativeLayout(final Object mount)
            throws ReflectiveOperationException {
        // Example: a CVBox holding a preset block and a settings block passes. A CVBox with one
        // child, or a CContainer that is not a CVBox, falls back to the plain row.
        final Class<?> vbox = Class.forName(
                "com.live2d.ui.container.CVBox", false, mount.getClass().getClassLoader());
        return vbox.isInstance(mount)
                && childrenOf(mount).size() >= NATIVE_LAYOUT_MINIMUM_CHILDREN;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> childrenOf(final Object container)
            throws ReflectiveOperationException {
        // A result that is not a List, null included, becomes an empty list, which makes
        // carriesNativeLayout false. The unchecked cast only widens the element type to Object.
        final Object children = invoke(container, HOST_CHILDREN, NO_PARAMETERS);
        return children instanceof List<?> list ? (List<Object>) list : List.of();
    }

    /**
     * Inserts algorithm, preset and settings groups between the mesh tab's
     * native preset and settings blocks, and shows either the native blocks or
     * the inline groups depending on the selected algorithm.
     * One instance per attach; runs entirely on the EDT.
     */
    private final class Inline {
        /** A parameter widget and the writer that sets its value. */
        private record InlineRow(String parameterId, ParameterWriter writer) {
        }

        /** Writes one value back onto a native slider / checkbox / combo / field. */
        @FunctionalInterface
        private interface ParameterWriter {
            /**
             * Writers call invoke on the host widget and so may throw reflective exceptions.
             * restoreParameter catches them and reports them.
             */
            void write(String value) throws ReflectiveOperationException;
        }

        /**
         * The Kotlin and host types are resolved once per instance through the container's loader.
         * The one-element arrays are reused for every unaryPlus and callback-setter lookup.
         */
        private final Object container;
        private final Object mount;
        private final ClassLoader loader;
        private final Object unit;
        private final Class<?> function1;
        private final Class<?> widgetType;
        private final Class<?>[] widgetParameter;
        private final Class<?>[] callbackParameter;

        /**
         * The mount's first two children: the native preset block (index 0) and
         * the native settings block (index 1).
         */
        private static final int NATIVE_PRESET_INDEX = 0;
        /**
         * Insertion trace for a mount starting as [P, S]. The algorithm group at 0 gives [A, P,
         * S]. The preset group at 2 gives [A, P, PG, S]. The settings group at 4 gives [A, P, PG,
         * S, SG]. So each inline group sits right after the native block it stands in for, and any
         * further native children stay last.
         */
        private static final int NATIVE_SETTINGS_INDEX = 1;
        private static final int ALGORITHM_GROUP_INDEX = 0;
        private static final int PRESET_GROUP_INDEX = 2;
        private static final int SETTINGS_GROUP_INDEX = 4;
        /** Size of the spacer appended after each part of an inline group. */
        private static final int GROUP_SPACER_WIDTH = 0;
        private static final int GROUP_SPACER_HEIGHT = 5;
        /** Kotlin default-arguments mask: the border parameter takes its default. */
        private static final int TITLE_BORDER_NULL_BORDER_MASK = 2;
        /** Vertical inset and preferred width of one parameter row. */
        private static final int PARAMETER_ROW_TOP_MARGIN = 2;
        private static final int PARAMETER_ROW_BOTTOM_MARGIN = 1;
        private static final int PARAMETER_ROW_PREF_WIDTH = 200;
        /** Parameter label margins and the lower bound of the label column. */
        private static final int PARAMETER_LABEL_TOP_MARGIN = 3;
        private static final int PARAMETER_LABEL_RIGHT_MARGIN = 5;
        private static final int PARAMETER_LABEL_MIN_WIDTH = 90;
        /** Upper bound on the aligned label column. */
        private static final int PARAMETER_LABEL_MAX_WIDTH = 150;
        /**
         * Passed to setKeta on the float slider. Both slider kinds share the same slide weight.
         */
        private static final int PARAMETER_SLIDER_DECIMALS = 2;
        private static final float PARAMETER_SLIDE_WEIGHT = 5.0f;
        /** Delay before edited values are committed and placed. */
        private static final int PARAMETER_COMMIT_DELAY_MILLIS = 400;
        /** Indexes of the add and delete buttons among the preset block's plain buttons. */
        private static final int SAVE_AS_BUTTON_INDEX = 0;
        private static final int DELETE_BUTTON_INDEX = 1;
        /**
         * Suffix removed from a copied dialog-button label, so "Save..." becomes "Save".
         */
        private static final String DIALOG_BUTTON_ELLIPSIS = "...";

        /**
         * Built once in the constructor and kept for the life of the instance. Only the children
         * of settingsGroup change, being removed and rebuilt by rebuildParameterRows.
         */
        private final Object nativePresetBox;
        private final Object nativeSettingsBox;
        private final Object algorithmCombo;
        private final Object algorithmGroup;
        private final Object presetCombo;
        private final Object saveButton;
        private final Object addButton;
        private final Object deleteButton;
        private final PresetMenu presetMenu;
        private final Object presetGroup;
        private final Object settingsGroup;
        /** Live parameter widgets, cleared and rebuilt on every refresh. */
        private final List<InlineRow> parameterRows = new ArrayList<>();
        /** Delays committing and placing edited values; restarted on every edit. */
        private final Timer commitTimer;
        /** Parameter model of the shown algorithm; {@code null} when there is none. */
        private AutoMeshParameterModel model;
        /** Set while the row writes values back, so its own writes do not bounce back. */
        private boolean writing;

        /** The preset menu button and its rename and restore items. */
        private record PresetMenu(Object menu, Object renameItem, Object restoreItem) {
        }

        /**
         * Builds every widget before anything is inserted, so a failure here leaves the mount
         * untouched and decorate reports it. The combos must exist before the groups that add
         * them, and the buttons and menu must exist before buildPresetGroup adds them.
         */
        private Inline(final Object container, final Object mount)
                throws ReflectiveOperationException {
            this.container = container;
            this.mount = mount;
            this.loader = container.getClass().getClassLoader();
            // getField(...).get(null) reads the static Unit instance. Every callback proxy built
            // by this instance returns this exact object.
            this.unit = type(UNIT_TYPE).getField(UNIT_INSTANCE_FIELD).get(null);
            this.function1 = type(FUNCTION1_TYPE);
            this.widgetType = type(WIDGET_TYPE);
            this.widgetParameter = new Class<?>[] {this.widgetType};
            this.callbackParameter = new Class<?>[] {this.function1};

            // Indexes 0 and 1 are present because carriesNativeLayout required at least two
            // children before this constructor ran.
            final List<Object> children = childrenOf(mount);
            this.nativePresetBox = children.get(NATIVE_PRESET_INDEX);
            this.nativeSettingsBox = children.get(NATIVE_SETTINGS_INDEX);

            // The algorithm combo lists the entry labels in controller order, so combo index and
            // controller algorithm index agree.
            this.algorithmCombo = this.buildCombo(
                    labels(AutoMeshSelectorRow.this.controller.algorithmEntries()),
                    AutoMeshSelectorRow.this.controller.selectedAlgorithmIndex());
            tryInvoke(this.algorithmCombo, SET_TOOLTIP, TEXT_PARAMETER,
                    AutoMeshText.text(AutoMeshSelectorRow.this.locale, ALGORITHM_TOOLTIP_KEY));
            this.algorithmGroup = this.buildAlgorithmGroup();

            this.presetCombo = this.buildCombo(AutoMeshSelectorRow.this.controller.presetEntries(),
                    AutoMeshSelectorRow.this.controller.selectedPresetIndex());
            tryInvoke(this.presetCombo, SET_TOOLTIP, TEXT_PARAMETER,
                    AutoMeshText.text(AutoMeshSelectorRow.this.locale, PRESET_TOOLTIP_KEY));
            // Button labels are copied from the native preset block where possible; see
            // buildButton.
            this.saveButton = this.buildSaveButton();
            this.addButton = this.buildAddButton();
            this.deleteButton = this.buildDeleteButton();
            this.presetMenu = this.buildPresetMenu();
            this.presetGroup = this.buildPresetGroup();
            this.settingsGroup = this.buildSettingsGroup();

            // The Swing Timer fires on the EDT and does not repeat. A burst of edits, each
            // restarting it in applyParameter, produces one placeNow 400 ms after the last edit,
            // and guard turns a failing placement into a diagnostic.
            this.commitTimer = new Timer(PARAMETER_COMMIT_DELAY_MILLIS, event ->
                    AutoMeshSelectorRow.this.guard(this::placeNow));
            this.commitTimer.setRepeats(false);
        }

        /**
         * Groups are inserted before callbacks are installed and refresh runs. The first refresh
         * then switches visibility and fills parameter rows on widgets already in the mount.
         */
        private void attach() throws ReflectiveOperationException {
            // Position constants ascend, so each insert lands after the previous group.
            this.insert(this.algorithmGroup, ALGORITHM_GROUP_INDEX);
            this.insert(this.presetGroup, PRESET_GROUP_INDEX);
            this.insert(this.settingsGroup, SETTINGS_GROUP_INDEX);
            this.installCallbacks();
            this.refresh();
        }

        private void insert(final Object group, final int index)
                throws ReflectiveOperationException {
            // add(widget, int) inserts at a position in the mount, unlike unaryPlus, which appends
            // at the end.
            invoke(this.mount, ADD_METHOD,
                    new Class<?>[] {this.widgetType, int.class}, group, index);
        }

        /**
         * @return a host combo box carrying {@code items} with
         *         {@code selectedIndex} selected
         */
        private Object buildCombo(final List<String> items, final int selectedIndex)
                throws ReflectiveOperationException {
            // The constructor takes the item list. setSelectedIndex is optional, so a host without
            // it keeps its default selection.
            final Object combo = instantiate(
                    type(COMBO_TYPE), ITEM_PARAMETER, items);
            tryInvoke(combo, SET_SELECTED_INDEX, COUNT_PARAMETER, selectedIndex);
            return combo;
        }

        // Algorithm group
        private Object buildAlgorithmGroup() throws ReflectiveOperationException {
            // The title comes from the row's own text key, and the combo is set to grow across the
            // row's width.
            final Object group = this.titledGroup(AutoMeshText.text(
                    AutoMeshSelectorRow.this.locale, ALGORITHM_LABEL_KEY));
            final Object row = instantiate(type(ROW_TYPE), NO_PARAMETERS);
            this.growToFill(row, this.algorithmCombo);
            invoke(row, UNARY_PLUS, this.widgetParameter, this.algorithmCombo);
            invoke(group, UNARY_PLUS, this.widgetParameter, row);
            this.appendGroupSpacer(group);
            return group;
        }

        // Preset group
        /**
         * @return the preset group: the preset combo plus the save, add, delete
         *         and menu buttons
         */
        private Object buildPresetGroup() throws ReflectiveOperationException {
            // Copies the native preset block's non-blank border title when it has one, so the
            // inline group carries the same heading as the block it stands in for.
            final Object group = this.titledGroup(
                    titleOr(this.nativePresetBox, "selector.preset.label"));
            final Object row = instantiate(type(ROW_TYPE), NO_PARAMETERS);
            this.growToFill(row, this.presetCombo);
            invoke(row, UNARY_PLUS, this.widgetParameter, this.presetCombo);
            invoke(group, UNARY_PLUS, this.widgetParameter, row);
            this.appendGroupSpacer(group);

            // The action row starts with a growing spacer, so the save, add, delete and menu
            // buttons sit after the free space. The menu is added only when it could be built.
            final Object actions = instantiate(type(ROW_TYPE), NO_PARAMETERS);
            final Object filler = instantiate(type(SPACER_TYPE), NO_PARAMETERS);
            this.growToFill(actions, filler);
            invoke(actions, UNARY_PLUS, this.widgetParameter, filler);
            invoke(actions, UNARY_PLUS, this.widgetParameter, this.saveButton);
            invoke(actions, UNARY_PLUS, this.widgetParameter, this.addButton);
            invoke(actions, UNARY_PLUS, this.widgetParameter, this.deleteButton);
            if (this.presetMenu.menu() != null) {
                invoke(actions, UNARY_PLUS, this.widgetParameter, this.presetMenu.menu());
            }
            invoke(group, UNARY_PLUS, this.widgetParameter, actions);
            this.appendGroupSpacer(group);
            return group;
        }

        // Settings group
        private Object buildSettingsGroup() throws ReflectiveOperationException {
            // The group starts empty; rebuildParameterRows fills it on every refresh.
            return this.titledGroup(titleOr(this.nativeSettingsBox, "dialog.parameters.title"));
        }

        private Object buildSaveButton() throws ReflectiveOperationException {
            // The save button uses the host dialog-button type and copies the first dialog
            // button's label without its ellipsis. Add and delete use plain buttons and copy the
            // labels of the plain buttons at indexes 0 and 1.
            return this.buildButton(DLG_BUTTON_TYPE, "dialog.parameters.preset.save", null);
        }

        private Object buildAddButton() throws ReflectiveOperationException {
            return this.buildButton(BUTTON_TYPE, "dialog.parameters.preset.add",
                    SAVE_AS_BUTTON_INDEX);
        }

        private Object buildDeleteButton() throws ReflectiveOperationException {
            return this.buildButton(BUTTON_TYPE,
                    "dialog.parameters.preset.delete", DELETE_BUTTON_INDEX);
        }

        /**
         * @param nativeIndex {@code null} copies the label of the preset block's
         *                    first dialog button, otherwise that of the preset
         *                    block's plain button at this index
         */
        private Object buildButton(
                final String typeName, final String key, final Integer nativeIndex)
                throws ReflectiveOperationException {
            // Labels are copied from the host; a missing one falls back to the
            // row's own key.
            final String copied = nativeIndex == null
                    ? dialogButtonText(
                            textOf(firstWidget(this.nativePresetBox, DLG_BUTTON_TYPE, null)))
                    : textOf(widgetAt(
                            this.nativePresetBox, BUTTON_TYPE, DLG_BUTTON_TYPE, nativeIndex));
            // Any missing step in the lookup yields null: no preset block, no button at that
            // index, or blank text. textOr then falls back to the key's text. setText itself is
            // mandatory and throws when absent.
            final Object button = instantiate(type(typeName), NO_PARAMETERS);
            invoke(button, SET_TEXT, TEXT_PARAMETER, textOr(copied, key));
            return button;
        }

        /** Strips the trailing ellipsis from a dialog button's label. */
        private String dialogButtonText(final String copied) {
            // Example: "Save..." becomes "Save". A null label, or one without the suffix, passes
            // through unchanged.
            if (copied != null && copied.endsWith(DIALOG_BUTTON_ELLIPSIS)) {
                return copied.substring(0, copied.length() - DIALOG_BUTTON_ELLIPSIS.length());
            }
            return copied;
        }

        private Object buildMenuItem(final String text) throws ReflectiveOperationException {
            final Object item = instantiate(type(MENU_ITEM_TYPE), NO_PARAMETERS);
            invoke(item, SET_TEXT, TEXT_PARAMETER, text);
            return item;
        }

        /**
         * The menu is optional. Any non-fatal failure, such as a missing CButtonMenu or CMenuItem
         * or a constructor mismatch, yields a PresetMenu of nulls with one diagnostic line, and
         * buildPresetGroup and installCallbacks then skip it. The restore item copies the text of
         * the native menu's first item.
         */
        private PresetMenu buildPresetMenu() {
            try {
                final Object menu = instantiate(
                        type(BUTTON_MENU_TYPE), TEXT_PARAMETER, MENU_BUTTON_TEXT);
                final Object rename = this.buildMenuItem(
                        AutoMeshText.text(AutoMeshSelectorRow.this.locale, "dialog.parameters.preset.rename"));
                final Object restore = this.buildMenuItem(textOr(
                        this.nativeMenuItemText(), "dialog.parameters.preset.restoreDefaults"));
                // Items are appended in order, rename first and restore second.
                invoke(menu, ADD_METHOD,
                        new Class<?>[] {type(MENU_ITEM_TYPE)}, rename);
                invoke(menu, ADD_METHOD,
                        new Class<?>[] {type(MENU_ITEM_TYPE)}, restore);
                return new PresetMenu(menu, rename, restore);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError refused) {
                FatalErrors.rethrowIfFatal(refused);
                diagnostic("auto mesh selector: the host button menu is unavailable, the preset"
                        + " menu is omitted: " + describe(refused));
                return new PresetMenu(null, null, null);
            }
        }

        /**
         * Combos use setOnSelected and buttons and menu items use addOnAction. The selection
         * handlers read the combo's index at call time through selectedIndex, which answers 0 when
         * the index cannot be read.
         */
        private void installCallbacks() throws ReflectiveOperationException {
            invoke(this.algorithmCombo, SET_ON_SELECTED, this.callbackParameter, this.callback(() ->
                    this.selectAlgorithm(selectedIndex(this.algorithmCombo))));
            invoke(this.presetCombo, SET_ON_SELECTED, this.callbackParameter, this.callback(() ->
                    this.selectPreset(selectedIndex(this.presetCombo))));
            invoke(this.saveButton, ADD_ON_ACTION, this.callbackParameter, this.callback(this::savePreset));
            invoke(this.addButton, ADD_ON_ACTION, this.callbackParameter, this.callback(this::savePresetAs));
            invoke(this.deleteButton, ADD_ON_ACTION, this.callbackParameter, this.callback(this::deletePreset));
            if (this.presetMenu.menu() != null) {
                invoke(this.presetMenu.renameItem(), ADD_ON_ACTION,
                        this.callbackParameter, this.callback(this::renamePreset));
                invoke(this.presetMenu.restoreItem(), ADD_ON_ACTION,
                        this.callbackParameter, this.callback(this::restorePresets));
            }
        }

        // State sync
        private void selectAlgorithm(final int index) {
            // refresh commits pending edits and rebuilds the rows for the new algorithm. placeNow
            // then places at once instead of waiting for the commit timer.
            AutoMeshSelectorRow.this.controller.selectAlgorithm(index);
            this.refresh();
            this.placeNow();
        }

        private void selectPreset(final int index) {
            // A false result means the selection was not taken. Only the combo index and the
            // delete button are written back from the controller, with no rebuild and no
            // placement.
            if (AutoMeshSelectorRow.this.controller.selectPreset(index)) {
                this.refresh();
                this.placeNow();
            } else {
                this.syncPresetState();
            }
        }

        private void savePreset() {
            // Overwrites the selected preset with the model's current values. Without a selected
            // preset, one line is written. Without a model, nothing happens silently. An
            // IllegalArgumentException from the controller is reported and skips refresh.
            final Optional<String> active = AutoMeshSelectorRow.this.controller.selectedPresetName();
            if (active.isEmpty()) {
                diagnostic("auto mesh selector: no preset is selected, the values are not saved");
                return;
            }
            if (this.model == null) {
                return;
            }
            try {
                AutoMeshSelectorRow.this.controller.savePreset(active.get(), this.model.values());
            } catch (final IllegalArgumentException rejected) {
                diagnostic("auto mesh selector: preset " + active.get()
                        + " was refused: " + singleLine(String.valueOf(rejected.getMessage())));
                return;
            }
            this.refresh();
        }

        /**
         * A cancelled dialog (null) or a blank name aborts. The name is trimmed before saving, so
         * "  fine " is saved as "fine".
         */
        private void savePresetAs() {
            if (this.model == null) {
                return;
            }
            final String name = prompt("dialog.parameters.preset.promptName", "");
            if (name == null || name.isBlank()) {
                return;
            }
            try {
                AutoMeshSelectorRow.this.controller.savePreset(name.trim(), this.model.values());
            } catch (final IllegalArgumentException rejected) {
                diagnostic("auto mesh selector: preset was refused: "
                        + singleLine(String.valueOf(rejected.getMessage())));
                return;
            }
            this.refresh();
        }

        /**
         * The current name prefills the dialog. A cancelled or blank answer leaves the preset as
         * it is, and a refusal from the controller is reported without refresh.
         */
        private void renamePreset() {
            final Optional<String> active = AutoMeshSelectorRow.this.controller.selectedPresetName();
            if (active.isEmpty()) {
                return;
            }
            final String name = this.prompt("dialog.parameters.preset.promptRename", active.get());
            if (name == null || name.isBlank()) {
                return;
            }
            try {
                AutoMeshSelectorRow.this.controller.renamePreset(active.get(), name.trim());
            } catch (final IllegalArgumentException rejected) {
                diagnostic("auto mesh selector: preset " + active.get() + " was not renamed: "
                        + singleLine(String.valueOf(rejected.getMessage())));
                return;
            }
            this.refresh();
        }

        /**
         * Only a true result from the controller triggers refresh and placement. Placement then
         * uses whatever selection the controller holds after the delete.
         */
        private void deletePreset() {
            final Optional<String> active = AutoMeshSelectorRow.this.controller.selectedPresetName();
            if (active.isEmpty()) {
                return;
            }
            if (AutoMeshSelectorRow.this.controller.deletePreset(active.get())) {
                this.refresh();
                this.placeNow();
            }
        }

        /**
         * Restoring always refreshes and re-places, so the widgets and the placement follow the
         * restored preset values.
         */
        private void restorePresets() {
            AutoMeshSelectorRow.this.controller.restoreDefaultPresets();
            this.refresh();
            this.placeNow();
        }

        /**
         * showInputDialog blocks on the EDT until closed and answers null on cancel. The owner is
         * null when the container has no reachable Swing component.
         */
        private String prompt(final String key, final String initialValue) {
            return JOptionPane.showInputDialog(ownerOf(this.container),
                    AutoMeshText.text(AutoMeshSelectorRow.this.locale, key), initialValue);
        }

        /** Commits pending values and re-reads presets, parameters and visibility. */
        private void refresh() {
            // commitParameters runs first, so the edited values reach the controller before
            // parameterModel is read back. A failure in any step skips the rest and is reported
            // once.
            try {
                this.commitParameters();
                fillCombo(this.presetCombo, AutoMeshSelectorRow.this.controller.presetEntries());
                this.syncPresetState();
                this.rebuildParameterRows();
                this.refreshVisibility();
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError failure) {
                FatalErrors.rethrowIfFatal(failure);
                diagnostic("auto mesh selector: inline group refresh failed with " + describe(failure));
            }
        }

        private void syncPresetState() {
            // Delete is enabled only for an index above 0, so index 0 leaves it disabled and index
            // 2 enables it.
            final int index = AutoMeshSelectorRow.this.controller.selectedPresetIndex();
            tryInvoke(this.presetCombo, SET_SELECTED_INDEX, COUNT_PARAMETER, index);
            tryInvoke(this.deleteButton, SET_ENABLED, FLAG_PARAMETER, index > 0);
        }

        private void refreshVisibility() {
            // An empty selectedAlgorithm shows the native blocks and hides both inline groups; any
            // other selection swaps them. The algorithm group stays visible either way.
            final boolean nativeSelected = AutoMeshSelectorRow.this.controller.selectedAlgorithm().isEmpty();
            tryInvoke(this.nativePresetBox, SET_VISIBLE, FLAG_PARAMETER, nativeSelected);
            tryInvoke(this.nativeSettingsBox, SET_VISIBLE, FLAG_PARAMETER, nativeSelected);
            tryInvoke(this.presetGroup, SET_VISIBLE, FLAG_PARAMETER, !nativeSelected);
            tryInvoke(this.settingsGroup, SET_VISIBLE, FLAG_PARAMETER, !nativeSelected);
        }

        /**
         * Rebuilds the selected algorithm's parameter rows, giving all labels
         * one width between the label column's lower and upper bound.
         */
        private void rebuildParameterRows() throws ReflectiveOperationException {
            // Writers and widgets are cleared together, so restoreParameter never targets a
            // removed control. A missing removeAll is ignored, and with no model the settings
            // group stays empty.
            this.parameterRows.clear();
            tryInvoke(this.settingsGroup, REMOVE_ALL, NO_PARAMETERS);
            this.model = AutoMeshSelectorRow.this.controller.parameterModel().orElse(null);
            if (this.model == null) {
                return;
            }
            final List<AutoMeshParameterModel.Row> rows = this.model.rows();
            final List<Object> labels = new ArrayList<>(rows.size());
            // Example: measured widths 70, 120 and 180 give max(90, 70, 120, 180) = 180, capped to
            // 150. If all labels measure 70, the lower bound 90 is used. A label without
            // getEnoughWidth, or one that answers a non-number, does not count.
            int labelWidth = PARAMETER_LABEL_MIN_WIDTH;
            for (final AutoMeshParameterModel.Row row : rows) {
                final Object label = this.buildParameterLabel(row);
                labels.add(label);
                final Object measured = tryInvoke(label, LABEL_WIDTH_GETTER, NO_PARAMETERS);
                if (measured instanceof Number number) {
                    labelWidth = Math.max(labelWidth, number.intValue());
                }
            }
            final int width = Math.min(PARAMETER_LABEL_MAX_WIDTH, labelWidth);
            // Every label is built and measured before any row is appended, so all rows get the
            // common width. Labels and rows share the same index.
            for (int index = 0; index < rows.size(); index++) {
                this.appendParameterRow(rows.get(index), labels.get(index), width);
            }
        }

        private Object buildParameterLabel(final AutoMeshParameterModel.Row row)
                throws ReflectiveOperationException {
            // A tooltip is set only for a non-empty description. Margin and alignment are
            // mandatory calls, and the alignment value is read from static field "f" of
            // ALIGNMENT_TYPE.
            final Object label = instantiate(type(LABEL_TYPE), TEXT_PARAMETER, row.label());
            final String description = row.descriptor().description();
            if (!description.isEmpty()) {
                tryInvoke(label, SET_TOOLTIP, TEXT_PARAMETER, description);
            }
            invoke(label, SET_MARGIN, new Class<?>[] {type(INSETS_TYPE)},
                    this.insets(PARAMETER_LABEL_TOP_MARGIN, 0, 0, PARAMETER_LABEL_RIGHT_MARGIN));
            invoke(label, SET_HORIZONTAL_ALIGNMENT,
                    new Class<?>[] {type(ALIGNMENT_TYPE)},
                    type(ALIGNMENT_TYPE).getField(TRAILING_ALIGNMENT_FIELD).get(null));
            return label;
        }

        private void appendParameterRow(
                final AutoMeshParameterModel.Row row, final Object label, final int labelWidth)
                throws ReflectiveOperationException {
            // The label takes the shared width, the control grows into the rest of the line, and
            // the line is appended to settingsGroup, so rows keep the model's order.
            invoke(label, SET_PREF_WIDTH, COUNT_PARAMETER, labelWidth);
            final Object line = instantiate(type(ROW_TYPE), NO_PARAMETERS);
            invoke(line, SET_MARGIN, new Class<?>[] {type(INSETS_TYPE)},
                    this.insets(PARAMETER_ROW_TOP_MARGIN, 0, PARAMETER_ROW_BOTTOM_MARGIN, 0));
            invoke(line, SET_PREF_WIDTH, COUNT_PARAMETER, PARAMETER_ROW_PREF_WIDTH);
            invoke(line, UNARY_PLUS, this.widgetParameter, label);
            final Object control = this.parameterControl(row);
            this.growToFill(line, control);
            invoke(line, UNARY_PLUS, this.widgetParameter, control);
            invoke(this.settingsGroup, UNARY_PLUS, this.widgetParameter, line);
        }

        private Object parameterControl(final AutoMeshParameterModel.Row row)
                throws ReflectiveOperationException {
            final AlgorithmParameterDescriptor descriptor = row.descriptor();
            // Descriptor kinds map to controls: int to an int slider, double to a float slider,
            // bool to a checkbox, enum to a combo. Any other descriptor becomes a text field.
            if (descriptor instanceof AlgorithmParameterDescriptor.IntParameter integer) {
                return this.integerControl(row, integer);
            }
            if (descriptor instanceof AlgorithmParameterDescriptor.DoubleParameter decimal) {
                return this.decimalControl(row, decimal);
            }
            if (descriptor instanceof AlgorithmParameterDescriptor.BoolParameter) {
                return this.checkBoxControl(row);
            }
            if (descriptor instanceof AlgorithmParameterDescriptor.EnumParameter enumeration) {
                return this.enumControl(row, enumeration);
            }
            return this.textControl(row);
        }

        private Object integerControl(
                final AutoMeshParameterModel.Row row,
                final AlgorithmParameterDescriptor.IntParameter descriptor)
                throws ReflectiveOperationException {
            // row.value() goes through Integer.parseInt, so a stored value that is not an integer
            // throws NumberFormatException, which refresh reports as a failed refresh.
            final Object control = instantiate(type(SLIDABLE_INT_TYPE), NO_PARAMETERS);
            invoke(control, SET_MIN, COUNT_PARAMETER, descriptor.min());
            invoke(control, SET_MAX, COUNT_PARAMETER, descriptor.max());
            invoke(control, SET_SLIDE_WEIGHT, FLOAT_PARAMETER, PARAMETER_SLIDE_WEIGHT);
            invoke(control, SET_VALUE, COUNT_PARAMETER, Integer.parseInt(row.value()));
            final String parameterId = row.parameterId();
            // On change, the slider value is read back and sent as a decimal integer string, and a
            // non-numeric read is ignored. The writer registered below is what restoreParameter
            // uses.
            invoke(control, SET_ON_CHANGED, this.callbackParameter, this.callback(() -> {
                final Object value = tryInvoke(control, GET_VALUE, NO_PARAMETERS);
                if (value instanceof Number number) {
                    this.applyParameter(parameterId, Integer.toString(number.intValue()));
                }
            }));
            this.parameterRows.add(new InlineRow(parameterId, value ->
                    invoke(control, SET_VALUE, COUNT_PARAMETER, Integer.parseInt(value))));
            return control;
        }

        private Object decimalControl(
                final AutoMeshParameterModel.Row row,
                final AlgorithmParameterDescriptor.DoubleParameter descriptor)
                throws ReflectiveOperationException {
            final Object control = instantiate(type(SLIDABLE_FLOAT_TYPE), NO_PARAMETERS);
            // The bounds and the value are narrowed to float for the host slider. Changes are sent
            // through canonicalDecimal with the descriptor's own decimals, independent of the
            // PARAMETER_SLIDER_DECIMALS passed to setKeta.
            invoke(control, SET_MIN, FLOAT_PARAMETER, (float) descriptor.min());
            invoke(control, SET_MAX, FLOAT_PARAMETER, (float) descriptor.max());
            invoke(control, SET_KETA, COUNT_PARAMETER, PARAMETER_SLIDER_DECIMALS);
            invoke(control, SET_SLIDE_WEIGHT, FLOAT_PARAMETER, PARAMETER_SLIDE_WEIGHT);
            invoke(control, SET_VALUE, FLOAT_PARAMETER, Float.parseFloat(row.value()));
            final String parameterId = row.parameterId();
            invoke(control, SET_ON_CHANGED, this.callbackParameter, this.callback(() -> {
                final Object value = tryInvoke(control, GET_VALUE, NO_PARAMETERS);
                if (value instanceof Number number) {
                    this.applyParameter(parameterId, AutoMeshValueCodec.canonicalDecimal(
                            number.doubleValue(), descriptor.decimals()));
                }
            }));
            this.parameterRows.add(new InlineRow(parameterId, value ->
                    invoke(control, SET_VALUE, FLOAT_PARAMETER, Float.parseFloat(value))));
            return control;
        }

        private Object checkBoxControl(final AutoMeshParameterModel.Row row)
                throws ReflectiveOperationException {
            final Object control = instantiate(type(CHECK_BOX_TYPE), NO_PARAMETERS);
            // Boolean.valueOf treats anything other than "true" (any case) as false. The callback
            // sends "true" only when isChecked answers Boolean.TRUE, so a missing isChecked sends
            // "false".
            invoke(control, SET_CHECKED, BOXED_BOOLEAN_PARAMETER, Boolean.valueOf(row.value()));
            final String parameterId = row.parameterId();
            invoke(control, ADD_ON_ACTION, this.callbackParameter, this.callback(() -> {
                final Object checked = tryInvoke(control, IS_CHECKED, NO_PARAMETERS);
                this.applyParameter(parameterId, Boolean.toString(Boolean.TRUE.equals(checked)));
            }));
            this.parameterRows.add(new InlineRow(parameterId, value ->
                    invoke(control, SET_CHECKED, BOXED_BOOLEAN_PARAMETER, Boolean.valueOf(value))));
            return control;
        }

        private Object enumControl(
                final AutoMeshParameterModel.Row row,
                final AlgorithmParameterDescriptor.EnumParameter descriptor)
                throws ReflectiveOperationException {
            // Labels fill the combo, and values are kept by index for the callback. Example: with
            // values [a, b, c], a stored "b" selects 1, and a stored "z" gives indexOf -1, raised
            // to 0.
            final List<String> labels = new ArrayList<>(descriptor.options().size());
            final List<String> values = new ArrayList<>(descriptor.options().size());
            for (final AlgorithmParameterDescriptor.EnumParameter.Option option : descriptor.options()) {
                values.add(option.value());
                labels.add(option.label());
            }
            final Object control = instantiate(
                    type(COMBO_TYPE), ITEM_PARAMETER, labels);
            invoke(control, SET_SELECTED_INDEX, COUNT_PARAMETER, Math.max(0, values.indexOf(row.value())));
            final String parameterId = row.parameterId();
            invoke(control, SET_ON_SELECTED, this.callbackParameter, this.callback(() -> {
                final int index = selectedIndex(control);
                // The bounds check drops -1 (no selection) and any index past the option list.
                if (index >= 0 && index < values.size()) {
                    this.applyParameter(parameterId, values.get(index));
                }
            }));
            this.parameterRows.add(new InlineRow(parameterId, value ->
                    invoke(control, SET_SELECTED_INDEX, COUNT_PARAMETER, Math.max(0, values.indexOf(value)))));
            return control;
        }

        private Object textControl(final AutoMeshParameterModel.Row row)
                throws ReflectiveOperationException {
            // The field reports only on its action, through setOnAction, not on every keystroke. A
            // getText result that is not a String is sent as an empty string.
            final Object control = instantiate(
                    type("com.live2d.ui.control.CTextField"), TEXT_PARAMETER, row.value());
            final String parameterId = row.parameterId();
            invoke(control, SET_ON_ACTION, this.callbackParameter, this.callback(() -> {
                final Object text = tryInvoke(control, GET_TEXT, NO_PARAMETERS);
                this.applyParameter(parameterId, text instanceof String value ? value : "");
            }));
            this.parameterRows.add(new InlineRow(parameterId, value ->
                    invoke(control, SET_TEXT, TEXT_PARAMETER, value)));
            return control;
        }

        /**
         * Forwards one edited value to the model and controller and restarts
         * the commit timer. A value the model refuses is reverted in its widget.
         */
        private void applyParameter(final String parameterId, final String value) {
            // The writing flag drops callbacks fired by restoreParameter's own write-back, which
            // would otherwise re-enter here. A refused value is reported and reverted. An accepted
            // one is stored transiently, the preset selection is re-read, and the commit timer
            // restarts.
            if (this.writing || this.model == null) {
                return;
            }
            if (!this.model.set(parameterId, value)) {
                diagnostic("auto mesh selector: parameter " + parameterId
                        + " refused " + singleLine(value) + ", the previous value is kept");
                this.restoreParameter(parameterId);
                return;
            }
            AutoMeshSelectorRow.this.controller.storeParametersTransient(
                    this.model.algorithm(), this.model.values());
            this.syncPresetState();
            this.commitTimer.restart();
        }

        /** Stops any pending commit and stores the current values. */
        private void commitParameters() {
            // Stopping first keeps a pending timer from firing after the values are stored here.
            // With no model there is nothing to store.
            this.commitTimer.stop();
            if (this.model == null) {
                return;
            }
            AutoMeshSelectorRow.this.controller.storeParameters(
                    this.model.algorithm(), this.model.values());
        }

        private void placeNow() {
            // Values are stored before placeCurrentSelection so placement sees the latest edits.
            // This runs from the timer, from selection changes, and after delete and restore.
            this.commitParameters();
            AutoMeshSelectorRow.this.controller.placeCurrentSelection(this.container, diagnostics);
        }

        /** Writes the stored value back after a value the model refused. */
        private void restoreParameter(final String parameterId) {
            if (this.model == null) {
                return;
            }
            // After a refused set, model.values() still holds the last accepted value. Only the
            // first row with this id is rewritten, and writing is reset in finally even when the
            // write throws.
            final String value = this.model.values().get(parameterId);
            if (value == null) {
                return;
            }
            for (final InlineRow row : this.parameterRows) {
                if (row.parameterId().equals(parameterId)) {
                    this.writing = true;
                    try {
                        row.writer().write(value);
                    } catch (final ReflectiveOperationException | RuntimeException refused) {
                        diagnostic("auto mesh selector: parameter " + parameterId
                                + " was not restored: " + describe(refused));
                    } finally {
                        this.writing = false;
                    }
                    return;
                }
            }
        }

        // Host wiring primitives
        private Object callback(final Runnable body) {
            // Only "invoke" runs the body, through guard, so host callbacks never see an
            // exception. The proxy answers toString, hashCode and equals itself, and every call
            // the handler sees returns Unit.
            return proxy(this.function1, this.unit, (invocation, method, arguments) -> {
                if (INVOKE_METHOD.equals(method.getName())) {
                    guard(body);
                }
                return Inline.this.unit;
            });
        }

        /** Lets the child grow to fill the row's width. */
        private void growToFill(final Object row, final Object child)
                throws ReflectiveOperationException {
            // Calls setHgrow(child, grow) with the value read from static field "a" of GROW_TYPE.
            final Class<?> growType = type(GROW_TYPE);
            invoke(row, SET_HGROW, new Class<?>[] {this.widgetType, growType},
                    child, growType.getField("a").get(null));
        }

        private void appendGroupSpacer(final Object group) throws ReflectiveOperationException {
            // Appends a spacer of GROUP_SPACER_WIDTH by GROUP_SPACER_HEIGHT after each group part.
            invoke(group, UNARY_PLUS, this.widgetParameter, instantiate(
                    type(SPACER_TYPE), SIZE_PARAMETER,
                    Integer.valueOf(GROUP_SPACER_WIDTH), Integer.valueOf(GROUP_SPACER_HEIGHT)));
        }

        /** Creates a vertical box with a titled border. */
        private Object titledGroup(final String title) throws ReflectiveOperationException {
            // CTitledBorder is built through Kotlin's synthetic defaults constructor, (String,
            // CBorder, int mask, DefaultConstructorMarker). Bit 1 of the mask marks the second
            // argument as defaulted, so the null passed there is not used, and the marker argument
            // is always null.
            final Object group = instantiate(type(VBOX_TYPE), NO_PARAMETERS);
            final Class<?> borderType = type(BORDER_TYPE);
            final Object border = instantiate(type(TITLED_BORDER_TYPE),
                    new Class<?>[] {String.class, borderType, int.class,
                            type(DEFAULT_MARKER_TYPE)},
                    title, null, Integer.valueOf(TITLE_BORDER_NULL_BORDER_MASK), null);
            invoke(group, SET_BORDER, new Class<?>[] {borderType}, border);
            return group;
        }

        private Object insets(final int top, final int left, final int bottom, final int right)
                throws ReflectiveOperationException {
            // The four ints are passed in top, left, bottom, right order, the same order as this
            // method's parameters.
            return instantiate(type(INSETS_TYPE), INSETS_PARAMETER,
                    Integer.valueOf(top), Integer.valueOf(left),
                    Integer.valueOf(bottom), Integer.valueOf(right));
        }

        private String titleOr(final Object box, final String key) {
            // Each step tolerates absence. No border, no getTitle, a non-String title or a blank
            // title all fall back to the text for the key.
            final Object border = tryInvoke(box, GET_BORDER, NO_PARAMETERS);
            final Object title = border == null ? null : tryInvoke(border, GET_TITLE, NO_PARAMETERS);
            return title instanceof String text && !text.isBlank()
                    ? text
                    : AutoMeshText.text(AutoMeshSelectorRow.this.locale, key);
        }

        private String textOr(final String copied, final String key) {
            // Only null falls back to the key's text; textOf has already turned blank text into
            // null.
            return copied == null ? AutoMeshText.text(AutoMeshSelectorRow.this.locale, key) : copied;
        }

        private String nativeMenuItemText() {
            // Walks the native preset block's first button menu, then its popup, then the popup's
            // item list. A missing step yields null, because tryInvoke on a null target answers
            // null, and an empty list also gives null.
            final Object menu = firstWidget(this.nativePresetBox, BUTTON_MENU_TYPE, null);
            final Object popup = tryInvoke(menu, GET_POPUP_MENU, NO_PARAMETERS);
            final Object items = tryInvoke(popup, POPUP_ITEMS_METHOD, NO_PARAMETERS);
            if (items instanceof List<?> list && list.size() > FIRST_MENU_ITEM_INDEX) {
                return textOf(list.get(FIRST_MENU_ITEM_INDEX));
            }
            return null;
        }

        private Class<?> type(final String name) throws ClassNotFoundException {
            // Loads without initialization through the container's loader, the same way
            // mountTarget and build resolve host types.
            return Class.forName(name, false, this.loader);
        }
    }

    private static final int NO_PRESET_SELECTION = 0;

    /** Deepest nesting level searched for host widgets. */
    private static final int MAX_WIDGET_SCAN_DEPTH = 8;

    private static final String MENU_BUTTON_TEXT = ">";
    private static final String SET_MARGIN = "setMargin";
    private static final String SET_TEXT = "setText";
    private static final String SET_VISIBLE = "setVisible";
    private static final String SET_HGROW = "setHgrow";
    private static final String SET_PREF_WIDTH = "setPrefWidth";
    private static final String SET_HORIZONTAL_ALIGNMENT = "setHorizontalAlignment";
    private static final String LABEL_WIDTH_GETTER = "getEnoughWidth";
    private static final String GET_POPUP_MENU = "getPopupMenu";
    private static final String SET_VALUE = "setValue";
    private static final String GET_VALUE = "getValue";
    private static final String SET_MIN = "setMin";
    private static final String SET_MAX = "setMax";
    private static final String SET_KETA = "setKeta";
    private static final String SET_SLIDE_WEIGHT = "setSlideWeight";
    private static final String SET_ON_CHANGED = "setOnChanged";
    private static final String SET_CHECKED = "setChecked";
    private static final String IS_CHECKED = "isChecked";
    private static final String GET_TEXT = "getText";
    private static final String SET_ON_ACTION = "setOnAction";
    private static final String VBOX_TYPE = "com.live2d.ui.container.CVBox";
    private static final String TITLED_BORDER_TYPE = "com.live2d.ui.border.CTitledBorder";
    private static final String BORDER_TYPE = "com.live2d.ui.border.CBorder";
    private static final String DLG_BUTTON_TYPE = "com.live2d.ui.control.CDlgButton";
    private static final String BUTTON_MENU_TYPE = "com.live2d.ui.menu.CButtonMenu";
    private static final String MENU_ITEM_TYPE = "com.live2d.ui.menu.CMenuItem";
    /** The popup behind a {@code CButtonMenu}. */
    private static final String POPUP_MENU_TYPE = "com.live2d.ui.menu.k";
    private static final String SLIDABLE_INT_TYPE = "com.live2d.ui.control.CSlidableInt";
    private static final String SLIDABLE_FLOAT_TYPE = "com.live2d.ui.control.CSlidableFloat";
    private static final String CHECK_BOX_TYPE = "com.live2d.ui.control.CCheckBox";
    private static final String TEXT_FIELD_TYPE = "com.live2d.ui.control.CTextField";
    private static final String INSETS_TYPE = "com.live2d.type.CInsets";
    private static final String GROW_TYPE = "com.live2d.ui.container.a.c";
    private static final String ALIGNMENT_TYPE = "com.live2d.ui.a.a";
    private static final String DEFAULT_MARKER_TYPE =
            "kotlin.jvm.internal.DefaultConstructorMarker";
    /** The grow value passed to {@code setHgrow}. */
    private static final String GROW_WEIGHT_FIELD = "a";
    private static final String TRAILING_ALIGNMENT_FIELD = "f";
    /** The popup's item list getter. */
    private static final String POPUP_ITEMS_METHOD = "d";
    private static final String HOST_CHILDREN = "getChildren";
    private static final String REMOVE_ALL = "removeAll";
    private static final String ADD_METHOD = "add";
    private static final String SET_BORDER = "setBorder";
    private static final String GET_BORDER = "getBorder";
    private static final String GET_TITLE = "getTitle";

    /**
     * setChecked is looked up with the boxed Boolean type, unlike setEnabled and setVisible, which
     * take primitive boolean.
     */
    private static final Class<?>[] BOXED_BOOLEAN_PARAMETER = new Class<?>[] {Boolean.class};

    private static final Class<?>[] FLOAT_PARAMETER = new Class<?>[] {float.class};
    private static final Class<?>[] INSETS_PARAMETER = new Class<?>[] {
        int.class, int.class, int.class, int.class
    };

    private static final int FIRST_MENU_ITEM_INDEX = 0;

    /** Returns the widget's non-blank text, or {@code null}. */
    private static String textOf(final Object widget) {
        // A null widget, a missing getText, a non-String result or blank text all give null.
        final Object text = widget == null ? null : tryInvoke(widget, GET_TEXT, NO_PARAMETERS);
        return text instanceof String value && !value.isBlank() ? value : null;
    }

    /**
     * @param excludedTypeName type whose instances are not collected, or
     *                         {@code null}
     */
    private static Object firstWidget(
            final Object root, final String typeName, final String excludedTypeName) {
        // The search is depth-first with the parent visited before its children, so the first
        // match is the outermost, earliest widget of the type.
        final List<Object> found = widgetsOfType(root, typeName, excludedTypeName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Object widgetAt(final Object root, final String typeName,
            final String excludedTypeName, final int index) {
        final List<Object> found = widgetsOfType(root, typeName, excludedTypeName);
        // Example: with plain buttons [b0, b1], index 1 returns b1 and index 2 returns null.
        // Excluded types are filtered out before indexing.
        return index < found.size() ? found.get(index) : null;
    }

    private static List<Object> widgetsOfType(
            final Object root, final String typeName, final String excludedTypeName) {
        // A type name that cannot be loaded gives an empty list instead of an exception, so each
        // caller falls back to its own default text.
        final List<Object> found = new ArrayList<>(1);
        if (root == null) {
            return found;
        }
        final ClassLoader loader = root.getClass().getClassLoader();
        try {
            final Class<?> type = Class.forName(typeName, false, loader);
            final Class<?> excluded = excludedTypeName == null
                    ? null
                    : Class.forName(excludedTypeName, false, loader);
            collectWidgets(root, type, excluded, found, 0);
            return found;
        } catch (final ClassNotFoundException | LinkageError absent) {
            return List.of();
        }
    }

    private static void collectWidgets(
            final Object widget, final Class<?> type, final Class<?> excluded,
            final List<Object> found, final int depth) {
        // Depth starts at 0 for the root, so levels below 8 are never visited. This also bounds
        // recursion if a child list leads back to an ancestor. The root itself counts as a match.
        if (widget == null || depth > MAX_WIDGET_SCAN_DEPTH) {
            return;
        }
        if (type.isInstance(widget) && (excluded == null || !excluded.isInstance(widget))) {
            found.add(widget);
        }
        // A widget without getChildren, or one that answers a non-List, is treated as a leaf.
        final Object children = tryInvoke(widget, HOST_CHILDREN, NO_PARAMETERS);
        if (children instanceof List<?> list) {
            for (final Object child : list) {
                collectWidgets(child, type, excluded, found, depth + 1);
            }
        }
    }

    /**
     * Builds the plain selector row and wires its controls. The row is
     * returned unparented.
     *
     * @param container the probed mesh-tab container the callbacks act on
     * @return the assembled {@code CHBox} row
     */
    private Object build(final Object container) throws ReflectiveOperationException {
        // Resolves the same Kotlin and host types as Inline, once per call. The plain row offers
        // labels, two combos and a parameters button that opens a dialog instead of showing inline
        // widgets.
        final ClassLoader loader = container.getClass().getClassLoader();
        final Object unit = Class.forName(UNIT_TYPE, false, loader).getField(UNIT_INSTANCE_FIELD).get(null);
        final Class<?> function1 = Class.forName(FUNCTION1_TYPE, false, loader);
        final Class<?> widgetType = Class.forName(WIDGET_TYPE, false, loader);
        final Class<?>[] widgetParameter = new Class<?>[] {widgetType};
        final Class<?>[] callbackParameter = new Class<?>[] {function1};

        // Row: algorithm label + combo, spacer, preset label + combo, spacer, button.
        final Object row = instantiate(loader, ROW_TYPE, NO_PARAMETERS);
        // The margin is optional.
        tryInvoke(row, MARGIN_METHOD, COUNT_PARAMETER, ROW_MARGIN);

        final Object algorithmLabel = instantiate(
                loader, LABEL_TYPE, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, ALGORITHM_LABEL_KEY));
        tryInvoke(algorithmLabel, SET_TOOLTIP, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, ALGORITHM_TOOLTIP_KEY));
        invoke(row, UNARY_PLUS, widgetParameter, algorithmLabel);

        // Combo items follow the controller's algorithm order, so the selected index maps straight
        // to selectAlgorithm.
        final Object algorithmCombo = instantiate(
                loader, COMBO_TYPE, ITEM_PARAMETER,
                labels(this.controller.algorithmEntries()));
        tryInvoke(algorithmCombo, SET_TOOLTIP, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, ALGORITHM_TOOLTIP_KEY));
        tryInvoke(algorithmCombo, SET_SELECTED_INDEX, COUNT_PARAMETER, this.controller.selectedAlgorithmIndex());
        invoke(row, UNARY_PLUS, widgetParameter, algorithmCombo);

        invoke(row, UNARY_PLUS, widgetParameter, instantiate(
                loader, SPACER_TYPE, SIZE_PARAMETER,
                Integer.valueOf(SPACER_WIDTH), Integer.valueOf(SPACER_HEIGHT)));

        final Object presetLabel = instantiate(
                loader, LABEL_TYPE, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, PRESET_LABEL_KEY));
        tryInvoke(presetLabel, SET_TOOLTIP, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, PRESET_TOOLTIP_KEY));
        invoke(row, UNARY_PLUS, widgetParameter, presetLabel);

        final Object presetCombo = instantiate(
                loader, COMBO_TYPE, ITEM_PARAMETER, this.controller.presetEntries());
        tryInvoke(presetCombo, SET_TOOLTIP, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, PRESET_TOOLTIP_KEY));
        tryInvoke(presetCombo, SET_SELECTED_INDEX, COUNT_PARAMETER, this.controller.selectedPresetIndex());
        invoke(row, UNARY_PLUS, widgetParameter, presetCombo);

        invoke(row, UNARY_PLUS, widgetParameter, instantiate(
                loader, SPACER_TYPE, SIZE_PARAMETER,
                Integer.valueOf(SPACER_WIDTH), Integer.valueOf(SPACER_HEIGHT)));

        final Object parametersButton = instantiate(loader, BUTTON_TYPE, NO_PARAMETERS);
        tryInvoke(parametersButton, SET_TEXT, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, PARAMETERS_BUTTON_KEY));
        tryInvoke(parametersButton, SET_TOOLTIP, TEXT_PARAMETER,
                AutoMeshText.text(this.locale, PARAMETERS_TOOLTIP_KEY));
        // The button starts enabled only when the controller reports parameters, and syncPresets
        // keeps this current.
        tryInvoke(parametersButton, SET_ENABLED, FLAG_PARAMETER,
                this.controller.parametersAvailable());
        invoke(row, UNARY_PLUS, widgetParameter, parametersButton);

        // Shared by the combo and button callbacks.
        final Runnable syncPresets = () -> {
            try {
                fillCombo(presetCombo, this.controller.presetEntries());
                tryInvoke(presetCombo, SET_SELECTED_INDEX, COUNT_PARAMETER, this.controller.selectedPresetIndex());
                tryInvoke(parametersButton, SET_ENABLED, FLAG_PARAMETER, this.controller.parametersAvailable());
            } catch (final ReflectiveOperationException failure) {
                diagnostic("auto mesh selector: preset list refresh failed with " + describe(failure));
            }
        };
        // Placement uses the controller's current selection, so it runs only after selectAlgorithm
        // or selectPreset has been applied.
        final Runnable placement = () -> this.controller.placeCurrentSelection(container, this.diagnostics);

        invoke(algorithmCombo, SET_ON_SELECTED, callbackParameter,
                proxy(function1, unit, (proxy, method, arguments) -> {
                    if (INVOKE_METHOD.equals(method.getName())) {
                        this.guard(() -> {
                            this.controller.selectAlgorithm(selectedIndex(algorithmCombo));
                            placement.run();
                        });
                        this.guard(syncPresets);
                    }
                    return unit;
                }));
        invoke(presetCombo, SET_ON_SELECTED, callbackParameter,
                proxy(function1, unit, (proxy, method, arguments) -> {
                    if (INVOKE_METHOD.equals(method.getName())) {
                        this.guard(() -> {
                            // A refused preset selection skips placement, and the combo is not
                            // reset to the controller's index here.
                            if (this.controller.selectPreset(selectedIndex(presetCombo))) {
                                placement.run();
                            }
                        });
                    }
                    return unit;
                }));
        invoke(parametersButton, ADD_ON_ACTION, callbackParameter,
                proxy(function1, unit, (proxy, method, arguments) -> {
                    if (INVOKE_METHOD.equals(method.getName())) {
                        // The dialog runs inside guard, so a failure while showing it becomes one
                        // diagnostic line.
                        this.guard(() -> this.openParameters(container, syncPresets, placement));
                    }
                    return unit;
                }));

        return row;
    }

    /**
     * Opens the parameter dialog; a confirmation places the current selection,
     * and the preset list is refreshed afterwards either way.
     */
    private void openParameters(final Object container,
                                final Runnable syncPresets, final Runnable placement) {
        // A true result from show triggers placement. syncPresets then runs in both cases, each
        // call in its own guard.
        if (AutoMeshParameterDialog.show(ownerOf(container), this.controller, this.locale)) {
            this.guard(placement);
        }
        this.guard(syncPresets);
    }

    /**
     * @return the window the container lives in, or {@code null} when the
     *         container has no reachable component
     */
    private static Window ownerOf(final Object container) {
        // Gives null when no Swing component is reachable; getWindowAncestor may also answer null
        // for a component outside any window.
        final Component component = awtComponentOf(container);
        return component == null ? null : SwingUtilities.getWindowAncestor(component);
    }

    private static Component awtComponentOf(final Object container) {
        // The container is either a Swing component itself or a host widget that exposes one
        // through getJComponent. Anything else gives null.
        if (container instanceof Component component) {
            return component;
        }
        final Object widget = tryInvoke(container, COMPONENT_GETTER, NO_PARAMETERS);
        return widget instanceof Component swing ? swing : null;
    }

    /**
     * Runs {@code body} and converts any failure into one diagnostic line, so a
     * broken callback never escapes into the host UI loop.
     *
     * @param body the callback body
     */
    private void guard(final Runnable body) {
        // Only RuntimeException and LinkageError are caught, since Runnable throws no checked
        // exceptions. Other Errors propagate, as do failures that FatalErrors rethrows.
        try {
            body.run();
        } catch (final RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnostic("auto mesh selector: callback failed with " + describe(failure));
        }
    }

    private static List<String> labels(
            final List<AutoMeshSelectorController.AlgorithmEntry> entries) {
        // Keeps the entry order, so label index equals entry index.
        final List<String> labels = new ArrayList<>(entries.size());
        for (final AutoMeshSelectorController.AlgorithmEntry entry : entries) {
            labels.add(entry.label());
        }
        return labels;
    }

    /**
     * Replaces a host combo box's model with a fresh one carrying {@code items}.
     * The model class is read back and instantiated with the new items.
     *
     * @param combo the {@code com.live2d.ui.control.CComboBox} to refill
     * @param items the labels that become the combo's entries
     */
    private static void fillCombo(final Object combo, final List<String> items)
            throws ReflectiveOperationException {
        // getModel is mandatory, and a null model is turned into NoSuchMethodException so callers
        // report it. The replacement is built from the old model's runtime class through a (List)
        // constructor, and setModel is looked up with that exact class.
        final Object model = invoke(combo, GET_MODEL, NO_PARAMETERS);
        if (model == null) {
            throw new NoSuchMethodException(
                    combo.getClass().getName() + "#" + GET_MODEL + "() answered no model");
        }
        final Class<?> modelType = model.getClass();
        // List.copyOf gives an unmodifiable copy and rejects null elements with a
        // NullPointerException.
        final Object replacement = instantiate(modelType, ITEM_PARAMETER, List.copyOf(items));
        invoke(combo, SET_MODEL, new Class<?>[] {modelType}, replacement);
        // Resize the popup for the new labels.
        tryInvoke(combo, UPDATE_POPUP_WIDTH, NO_PARAMETERS);
    }

    /** Returns the combo box's selected index, or {@code 0} when unknown. */
    private static int selectedIndex(final Object combo) {
        final Object value = tryInvoke(combo, GET_SELECTED_INDEX, NO_PARAMETERS);
        // A missing or non-numeric result gives 0, so callbacks fall back to the first entry.
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Emits one diagnostic line through the injected sink, absorbing any
     * non-fatal failure of the sink.
     *
     * @param message the line to report
     */
    private void diagnostic(final String message) {
        try {
            // Each message is flattened before it reaches the sink. A failing sink is swallowed
            // unless fatal, so reporting never breaks a callback.
            this.diagnostics.accept(singleLine(message));
        } catch (final RuntimeException | Error failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }

    /** Creates an instance through a public constructor of the given signature. */
    private static Object instantiate(
            final Class<?> type, final Class<?>[] parameterTypes, final Object... arguments)
            throws ReflectiveOperationException {
        final Constructor<?> constructor;
        try {
            // getConstructor finds only public constructors with exactly these parameter types. On
            // a miss, the message lists up to four public constructors of the type.
            constructor = type.getConstructor(parameterTypes);
        } catch (final NoSuchMethodException missing) {
            throw new NoSuchMethodException(type.getName()
                    + '#' + CONSTRUCTOR_NAME + render(parameterTypes)
                    + DECLARED_SEPARATOR + declaredConstructors(type));
        }
        // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException, which
        // describe unwraps.
        return constructor.newInstance(arguments);
    }

    private static Object instantiate(final ClassLoader loader, final String className,
            final Class<?>[] parameterTypes, final Object... arguments)
            throws ReflectiveOperationException {
        // Loads the class without initialization through the given loader, then delegates to the
        // Class-based overload.
        return instantiate(Class.forName(className, false, loader), parameterTypes, arguments);
    }

    /** Resolves the given type names into a parameter-type array. */
    private static Class<?>[] parameterTypes(final Object container, final String... typeNames)
            throws ReflectiveOperationException {
        // Each name is loaded through the container's loader without initialization, keeping the
        // same order as typeNames.
        final ClassLoader loader = container.getClass().getClassLoader();
        final Class<?>[] types = new Class<?>[typeNames.length];
        for (int index = 0; index < typeNames.length; index++) {
            types[index] = Class.forName(typeNames[index], false, loader);
        }
        return types;
    }

    /**
     * Wraps {@code body} into a proxy of {@code function1}: {@code toString},
     * {@code hashCode} and {@code equals} are answered locally, every other
     * call is delegated to the body.
     *
     * @param function1 the {@code Function1} interface class
     * @param unit      the {@code kotlin.Unit.INSTANCE} value the callback must answer
     * @param body      the handler receiving every other call
     * @return a functional-interface instance accepted by the host
     */
    private static Object proxy(
            final Class<?> function1, final Object unit, final InvocationHandler body) {
        // The proxy class is defined in Function1's own loader, so it implements the host's
        // Function1 interface. equals is identity and hashCode is the identity hash, so these
        // calls never reach the body.
        return Proxy.newProxyInstance(function1.getClassLoader(), new Class<?>[] {function1},
                (proxy, method, arguments) -> switch (method.getName()) {
                    case "toString" -> "CalnolixAutoMeshSelectorCallback";
                    case "hashCode" -> System.identityHashCode(proxy);
                    // Example: equals with a null or missing argument answers false, and equals
                    // with the same proxy answers true.
                    case "equals" -> proxy == (arguments == null || arguments.length == 0 ? null : arguments[0]);
                    default -> body.invoke(proxy, method, arguments);
                });
    }

    /**
     * Invokes {@code name} on {@code target}, answering {@code null} on any
     * reflective failure.
     *
     * @param target         the receiver object
     * @param name           the member name to invoke
     * @param parameterTypes the reflective parameter-type array used for resolution
     * @param arguments      the runtime arguments forwarded to the member
     * @return the invocation result, possibly {@code null}
     */
    private static Object tryInvoke(
            final Object target, final String name, final Class<?>[] parameterTypes,
            final Object... arguments) {
        try {
            // Only reflective failures are absorbed. That includes InvocationTargetException from
            // a throwing host method and the NoSuchMethodException that invoke raises for a null
            // target. RuntimeExceptions, such as IllegalArgumentException for mismatched
            // arguments, still propagate.
            return invoke(target, name, parameterTypes, arguments);
        } catch (final ReflectiveOperationException ignored) {
            // Reported by the caller when the member is mandatory; otherwise absence is benign.
            return null;
        }
    }

    private static Object invoke(
            final Object target, final String name, final Class<?>[] parameterTypes,
            final Object... arguments) throws ReflectiveOperationException {
        // A null target throws a reflective exception rather than a NullPointerException, so
        // chains of tryInvoke calls treat it as absence.
        if (target == null) {
            throw new NoSuchMethodException(name + render(parameterTypes));
        }
        final Method method;
        try {
            // The lookup goes by the receiver's runtime class. A miss is rethrown naming up to
            // four public overloads with the same name.
            method = MethodHandleCache.method(
                    target.getClass(), name, parameterTypes);
        } catch (final NoSuchMethodException missing) {
            // Name the overloads the receiver does declare.
            throw new NoSuchMethodException(target.getClass().getName() + '#' + name
                    + render(parameterTypes) + DECLARED_SEPARATOR
                    + declaredMembers(target.getClass(), name));
        }
        // Any exception thrown by the host method arrives wrapped in InvocationTargetException.
        return method.invoke(target, arguments);
    }

    /**
     * Renders a throwable and its cause chain on one line, skipping
     * {@code InvocationTargetException} wrappers.
     */
    private static String describe(final Throwable failure) {
        final StringBuilder text = new StringBuilder();
        Throwable current = failure;
        // Stops at the end of the chain or at a throwable that is its own cause. Example: an
        // InvocationTargetException wrapping IllegalStateException("x") caused by an IOException
        // with no message gives "java.lang.IllegalStateException: x caused by
        // java.io.IOException".
        while (current != null && current != current.getCause()) {
            if (current instanceof InvocationTargetException && current.getCause() != null) {
                current = current.getCause();
                continue;
            }
            if (text.length() > 0) {
                text.append(CAUSE_SEPARATOR);
            }
            text.append(current.getClass().getName());
            if (current.getMessage() != null) {
                text.append(": ").append(current.getMessage());
            }
            current = current.getCause();
        }
        return singleLine(text.toString());
    }

    private static String singleLine(final String message) {
        // Each CR and each LF becomes one space, so "a\r\nb" becomes "a  b".
        return message.replace('\n', ' ').replace('\r', ' ');
    }

    /** Renders a parameter-type array as {@code (a.B, int)} for symbol diagnostics. */
    private static String render(final Class<?>[] parameterTypes) {
        // Example: {int.class, String[].class} renders as "(int, java.lang.String[])", and an
        // empty array renders as "()".
        final StringBuilder text = new StringBuilder("(");
        for (int index = 0; index < parameterTypes.length; index++) {
            if (index > 0) {
                text.append(", ");
            }
            text.append(parameterTypes[index].getTypeName());
        }
        return text.append(')').toString();
    }

    /** Renders the receiver's public {@code name} overloads in one diagnostic line. */
    private static String declaredMembers(final Class<?> type, final String name) {
        final List<String> rendered = new ArrayList<>();
        for (final Method method : type.getMethods()) {
            // getMethods lists public methods, inherited ones included, in no specified order. At
            // most MAX_DECLARED_HINTS matches are kept.
            if (name.equals(method.getName()) && rendered.size() < MAX_DECLARED_HINTS) {
                rendered.add(name + render(method.getParameterTypes()));
            }
        }
        return rendered.isEmpty() ? NO_DECLARED_MEMBERS : String.join(", ", rendered);
    }

    private static String declaredConstructors(final Class<?> type) {
        final List<String> rendered = new ArrayList<>();
        // Only public constructors are listed, at most MAX_DECLARED_HINTS of them, in the order
        // getConstructors returns.
        for (final Constructor<?> constructor : type.getConstructors()) {
            if (rendered.size() < MAX_DECLARED_HINTS) {
                rendered.add(CONSTRUCTOR_NAME + render(constructor.getParameterTypes()));
            }
        }
        return rendered.isEmpty() ? NO_DECLARED_MEMBERS : String.join(", ", rendered);
    }

}
