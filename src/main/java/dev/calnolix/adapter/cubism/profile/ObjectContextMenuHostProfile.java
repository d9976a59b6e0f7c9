/*
 * Selects the four context-menu bindings that match a reviewed Cubism version. forArtifact turns
 * an artifact digest into a version through ReviewedHostArtifacts and hands it to
 * forReviewedVersion. A profile is returned only if the version is in the reviewed set and also
 * has a case in the switch. Each case calls profile(), which builds deformer, parameter and parts
 * bindings through append() and adds a workspace binding with its own descriptors.
 */
package dev.calnolix.adapter.cubism.profile;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Exact version-bound menu selectors for the four object context categories. */
public record ObjectContextMenuHostProfile(List<ContextMenuBindingSpec> bindings) {
  /**
   * Internal name of the class whose append method every binding hooks; all four bindings use it
   * as appendOwner.
   */
  private static final String MENU = "com/live2d/ui/menu/k";
  private static final String ITEM = "Lcom/live2d/ui/menu/CMenuItem;";
  private static final String DEFORMER_OWNER = "com/live2d/cubism/view/palette/deformer/b";
  private static final String PARAMETER_OWNER_PREFIX = "com/live2d/cubism/view/palette/parameter/";
  private static final String PARTS_OWNER_PREFIX = "com/live2d/cubism/view/palette/parts/";
  private static final String WORKSPACE_OWNER_PREFIX = "com/live2d/cubism/view/context/";
  private static final String MOUSE_DESCRIPTOR = "(Ljava/awt/event/MouseEvent;)V";
  /**
   * Evaluates to a void method taking one CMenuItem; the workspace variant below also takes a
   * GridBagConstraints.
   */
  private static final String APPEND_DESCRIPTOR = "(" + ITEM + ")V";
  private static final String WORKSPACE_APPEND_DESCRIPTOR =
      "(" + ITEM + "Ljava/awt/GridBagConstraints;)V";
  private static final String DEFORMER_METHOD = "a";
  private static final String PARTS_METHOD = "a";
  private static final String WORKSPACE_METHOD = "b";
  private static final String WORKSPACE_APPEND_METHOD = "a";
  private static final int BINDING_COUNT = 4;

  public ObjectContextMenuHostProfile {
    // List.copyOf makes an unmodifiable copy and rejects null elements, so the record does not see
    // the caller's later changes to the list.
    bindings = List.copyOf(Objects.requireNonNull(bindings, "bindings"));
    // Only the size is checked, so four bindings with repeated locations would still be accepted.
    if (bindings.size() != BINDING_COUNT) {
      throw new IllegalArgumentException("object context-menu profile requires four bindings");
    }
  }

  /**
   * A null artifact throws; a digest that maps to no Cubism version gives an empty result.
   */
  public static Optional<ObjectContextMenuHostProfile> forArtifact(HostArtifactDigest artifact) {
    return ReviewedHostArtifacts.cubismVersionOf(Objects.requireNonNull(artifact, "artifact"))
        .flatMap(ObjectContextMenuHostProfile::forReviewedVersion);
  }

  public static Optional<ObjectContextMenuHostProfile> forReviewedVersion(String cubismVersion) {
    Objects.requireNonNull(cubismVersion, "cubismVersion");
    // Both checks are needed: a version listed in the switch but not reviewed is refused here, and
    // a reviewed version with no case falls to default.
    if (!ReviewedHostArtifacts.reviewedCubismVersions().contains(cubismVersion)) {
      return Optional.empty();
    }
    return switch (cubismVersion) {
      // Example for "5.0.00": workspace owner com/live2d/cubism/view/context/S, deformer and parts
      // append method "a", parameter append method "b", deformer expects 6 appends and hooks the
      // 3rd, parameter owner .../parameter/am with method "a" and 7 appends, parts owner
      // .../parts/O with 15 appends hooking the 2nd, workspace 22 appends.
      case "5.0.00", "5.0.01", "5.0.02" -> Optional.of(profile(
          "S", "a", "b", 6, "am", "a", 7, "O", 15, 22, 3, 2));
      case "5.0.03", "5.0.04" -> Optional.of(profile(
          "S", "a", "b", 6, "ap", "a", 7, "O", 15, 22, 3, 2));
      case "5.0.05", "5.0.06" -> Optional.of(profile(
          "S", "a", "b", 9, "ap", "a", 7, "O", 18, 22, 3, 2));
      case "5.1.00", "5.1.01" -> Optional.of(profile(
          "U", "b", "c", 11, "av", "a", 7, "Q", 19, 22, 3, 2));
      case "5.1.02", "5.1.03" -> Optional.of(profile(
          "U", "b", "c", 11, "az", "a", 7, "Q", 19, 22, 3, 2));
      case "5.2.00", "5.2.01", "5.2.02" -> Optional.of(profile(
          "U", "b", "c", 11, "aL", "a", 7, "Q", 19, 22, 3, 2));
      // Differs from 5.2.00 to 5.2.02 only in the parts owner "R", 21 parts appends and 23
      // workspace appends.
      case "5.2.03" -> Optional.of(profile(
          "U", "b", "c", 11, "aL", "a", 7, "R", 21, 23, 3, 2));
      // Here both the deformer and parts bindings hook their first append call.
      case "5.3.00", "5.3.01", "5.3.02" -> Optional.of(profile(
          "U", "b", "c", 11, "aL", "a", 7, "T", 22, 22, 1, 1));
      // The parameter menu now expects 10 appends, and the deformer goes back to hooking the 3rd.
      case "5.3.03" -> Optional.of(profile(
          "U", "b", "c", 11, "aM", "a", 10, "T", 22, 22, 3, 1));
      // Same as 5.3.03 except that the parameter operation method is "b".
      case "5.3.04" -> Optional.of(profile(
          "U", "b", "c", 11, "aM", "b", 10, "T", 22, 22, 3, 1));
      default -> Optional.empty();
    };
  }

  /**
   * All arguments are positional, and several share a type, so swapped values are caught only if
   * they break the constructor's bounds, such as an injection point above its append count.
   */
  private static ObjectContextMenuHostProfile profile(
      String workspaceOwner,
      String deformerAndPartsAppendMethod,
      String parameterAppendMethod,
      int deformerAppends,
      String parameterOwner,
      String parameterMethod,
      int parameterAppends,
      String partsOwner,
      int partsAppends,
      int workspaceAppends,
      int deformerInjectionPoint,
      int partsInjectionPoint
  ) {
    // The list order is deformer, parameter, parts, then workspace. Fixed values include deformer
    // locals 2 and 3, parameter injection point 3 with local 2, parts local 5, and workspace
    // injection point 1 with local 1, where the workspace method takes one argument instead of a
    // mouse event.
    return new ObjectContextMenuHostProfile(List.of(
        append(
            DEFORMER_OWNER,
            DEFORMER_METHOD,
            deformerAndPartsAppendMethod,
            ContextMenuBindingSpec.Location.DEFORMER_TAB,
            deformerAppends,
            deformerInjectionPoint,
            2,
            3
        ),
        append(
            PARAMETER_OWNER_PREFIX + parameterOwner,
            parameterMethod,
            parameterAppendMethod,
            ContextMenuBindingSpec.Location.PARAMETER_TAB,
            parameterAppends,
            3,
            2
        ),
        append(
            PARTS_OWNER_PREFIX + partsOwner,
            PARTS_METHOD,
            deformerAndPartsAppendMethod,
            ContextMenuBindingSpec.Location.PART_TAB,
            partsAppends,
            partsInjectionPoint,
            5
        ),
        new ContextMenuBindingSpec(
            WORKSPACE_OWNER_PREFIX + workspaceOwner,
            WORKSPACE_METHOD,
            "(Lcom/live2d/cubism/view/context/actionManager/N;)V",
            MENU,
            WORKSPACE_APPEND_METHOD,
            WORKSPACE_APPEND_DESCRIPTOR,
            ContextMenuBindingSpec.Location.WORKSPACE_OBJECT,
            ContextMenuBindingSpec.Shape.APPEND_POINT,
            workspaceAppends,
            1,
            new int[] {1}
        )
    ));
  }

  /**
   * Shared builder for the three mouse-event bindings: it fixes the operation descriptor, the
   * append owner and the single-item append descriptor, and passes on only the values that vary.
   */
  private static ContextMenuBindingSpec append(
      String operationOwner,
      String operationMethod,
      String appendMethod,
      ContextMenuBindingSpec.Location location,
      int expectedAppends,
      int injectionPoint,
      int... sourceLocals
  ) {
    return ContextMenuBindingSpec.appendPoint(
        operationOwner,
        operationMethod,
        MOUSE_DESCRIPTOR,
        MENU,
        appendMethod,
        APPEND_DESCRIPTOR,
        location,
        expectedAppends,
        injectionPoint,
        sourceLocals
    );
  }
}
