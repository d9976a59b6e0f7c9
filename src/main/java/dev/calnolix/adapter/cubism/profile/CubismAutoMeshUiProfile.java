/*
 * Holds fully qualified host class names, plus one member name, that the AutoMesh UI substitutions
 * refer to, grouped in one place so each substitution uses the same spelling. Every entry is a
 * dotted binary name, and nested classes use the '$' separator. The class only holds constants,
 * and its private constructor blocks instantiation.
 */
package dev.calnolix.adapter.cubism.profile;

/** Host class and member names for AutoMesh UI substitutions. */
public final class CubismAutoMeshUiProfile {
  public static final String LABEL_TYPE = "com.live2d.ui.control.CLabel";
  public static final String COMBO_TYPE = "com.live2d.ui.control.CComboBox";
  public static final String BUTTON_TYPE = "com.live2d.ui.control.CButton";
  public static final String ROW_TYPE = "com.live2d.ui.container.CHBox";
  public static final String SPACER_TYPE = "com.live2d.ui.container.CSpacer";
  public static final String CONTAINER_TYPE = "com.live2d.ui.container.CContainer";
  public static final String WIDGET_TYPE = "com.live2d.ui.CWidget";
  public static final String VBOX_TYPE = "com.live2d.ui.container.CVBox";
  public static final String TITLED_BORDER_TYPE = "com.live2d.ui.border.CTitledBorder";
  public static final String BORDER_TYPE = "com.live2d.ui.border.CBorder";
  public static final String DLG_BUTTON_TYPE = "com.live2d.ui.control.CDlgButton";
  public static final String BUTTON_MENU_TYPE = "com.live2d.ui.menu.CButtonMenu";
  public static final String MENU_ITEM_TYPE = "com.live2d.ui.menu.CMenuItem";
  /**
   * Single-letter host class names are used here exactly as they stand.
   */
  public static final String POPUP_MENU_TYPE = "com.live2d.ui.menu.k";
  public static final String SLIDABLE_INT_TYPE = "com.live2d.ui.control.CSlidableInt";
  public static final String SLIDABLE_FLOAT_TYPE = "com.live2d.ui.control.CSlidableFloat";
  public static final String CHECK_BOX_TYPE = "com.live2d.ui.control.CCheckBox";
  public static final String TEXT_FIELD_TYPE = "com.live2d.ui.control.CTextField";
  public static final String INSETS_TYPE = "com.live2d.type.CInsets";
  public static final String GROW_TYPE = "com.live2d.ui.container.a.c";
  public static final String ALIGNMENT_TYPE = "com.live2d.ui.a.a";
  /**
   * Nested types are written with '$' between the outer and inner class, as in binary names, not
   * with a dot.
   */
  public static final String MODELING_PANEL_TYPE =
      "com.live2d.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_DialogType$AutoGenerateMeshPanel";
  public static final String MODELING_POPUP_TYPE =
      "com.live2d.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_PopupType$AutoGenerateMeshDialog";
  public static final String MESH_EDITOR_POPUP_TYPE =
      "com.live2d.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_PopupType_InMeshEditor$AutoGenerateMeshDialog";
  public static final String EVENT_TYPE = "com.live2d.ui.event.z";
  /**
   * This is a member name, not a type name, and it is kept next to EVENT_TYPE.
   */
  public static final String EVENT_DIRECT_UPDATE_FIELD = "d";
  public static final String GROUP_UNDO_TYPE = "com.live2d.undo.GroupUndo";
  /**
   * Kotlin's zero-argument function interface is the one non-Cubism type in this list.
   */
  public static final String FUNCTION0_TYPE = "kotlin.jvm.functions.Function0";
  public static final String INSPECTOR_EVENT_TYPE = "com.live2d.inspector.e";

  /**
   * Constants only, so no instances.
   */
  private CubismAutoMeshUiProfile() {}
}
