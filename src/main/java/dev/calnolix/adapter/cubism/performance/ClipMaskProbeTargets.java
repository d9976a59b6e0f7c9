/*
 * Lists, for each reviewed host artifact, the renderer methods that receive probe calls. Each
 * method is a `Slot` of owner, name, descriptor and `Kind`. Only the mask-dispatch owner depends
 * on the version string; the other five slots are the same for every version. `of` resolves a
 * version from an artifact digest, and `all` joins the slot lists of every reviewed artifact.
 * These slots are what `ClipMaskProbeMethodTransformer` filters by owner and matches by name and
 * descriptor.
 */
package dev.calnolix.adapter.cubism.performance;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Version-scoped Cubism renderer methods observed by the clip mask probes: frame rendering, mask
 * dispatch, mask-set retrieval, render-target binding and clipped-group rendering.
 */
public final class ClipMaskProbeTargets {
  public static final String FRAME_OWNER = "com/live2d/cubism/view/context/CEViewContext";
  public static final String FRAME_METHOD = "renderScene_exe";
  public static final String FRAME_DESCRIPTOR =
      "(Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;Lcom/live2d/type/CRect;)V";
  public static final String MASK_SET_OWNER = "com/live2d/graphics3d/component/GClipping";
  public static final String REMOVABLE_MASK_SET_OWNER =
      "com/live2d/graphics3d/component/GRemovableClipping";
  public static final String MASK_SET_METHOD = "getClippingVaildMasks";
  public static final String MASK_SET_DESCRIPTOR = "()Ljava/util/List;";
  public static final String BIND_OWNER = "com/live2d/graphics3d/texture/GRenderTexture";
  public static final String BIND_METHOD = "bind";
  public static final String BIND_DESCRIPTOR = "(Lcom/live2d/graphics3d/a;)V";
  public static final String GROUP_OWNER = "com/live2d/graphics3d/component/GGroupRenderer";
  public static final String GROUP_METHOD = "render";
  public static final String GROUP_DESCRIPTOR = "(Lcom/live2d/graphics3d/a;)V";
  // The mask dispatch lives on a render-system class of the host; 5.3.x versions use
  // com.live2d.graphics3d.rendering.e, all others com.live2d.graphics3d.rendering.d.
  public static final String LEGACY_RENDER_SYSTEM_OWNER = "com/live2d/graphics3d/rendering/d";
  public static final String CURRENT_RENDER_SYSTEM_OWNER = "com/live2d/graphics3d/rendering/e";
  public static final String MASK_DISPATCH_METHOD = "a";
  public static final String MASK_DISPATCH_DESCRIPTOR =
      "(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;)V";

  /**
   * Selects the hook keys and hook interfaces that `ProbeVisitor` emits; only `MASK_DISPATCH` and
   * `GROUP_RENDER` are timed with enter and exit calls.
   */
  public enum Kind {
    FRAME,
    MASK_DISPATCH,
    MASK_SET,
    RENDER_TARGET_BIND,
    GROUP_RENDER
  }

  /**
   * A record, so slots compare by value; this lets them serve as counter keys, and the compact
   * constructor rejects any null component.
   */
  public record Slot(String owner, String method, String descriptor, Kind kind) {
    public Slot {
      Objects.requireNonNull(owner, "owner");
      Objects.requireNonNull(method, "method");
      Objects.requireNonNull(descriptor, "descriptor");
      Objects.requireNonNull(kind, "kind");
    }
  }

  private ClipMaskProbeTargets() {}

  /** The render-system owner that hosts the mask dispatch, by version. */
  public static String renderSystemOwner(String version) {
    // Matches by prefix: "5.3.1" gives `CURRENT_RENDER_SYSTEM_OWNER`, while "5.30.0" and "5.2.0"
    // give `LEGACY_RENDER_SYSTEM_OWNER`.
    Objects.requireNonNull(version, "version");
    return version.startsWith("5.3.") ? CURRENT_RENDER_SYSTEM_OWNER : LEGACY_RENDER_SYSTEM_OWNER;
  }

  /**
   * Always six slots; the two `MASK_SET` slots share a method and descriptor but differ in owner.
   */
  public static List<Slot> forVersion(String version) {
    return List.of(
        new Slot(FRAME_OWNER, FRAME_METHOD, FRAME_DESCRIPTOR, Kind.FRAME),
        new Slot(
            renderSystemOwner(version),
            MASK_DISPATCH_METHOD,
            MASK_DISPATCH_DESCRIPTOR,
            Kind.MASK_DISPATCH),
        new Slot(MASK_SET_OWNER, MASK_SET_METHOD, MASK_SET_DESCRIPTOR, Kind.MASK_SET),
        new Slot(
            REMOVABLE_MASK_SET_OWNER,
            MASK_SET_METHOD,
            MASK_SET_DESCRIPTOR,
            Kind.MASK_SET),
        new Slot(BIND_OWNER, BIND_METHOD, BIND_DESCRIPTOR, Kind.RENDER_TARGET_BIND),
        new Slot(GROUP_OWNER, GROUP_METHOD, GROUP_DESCRIPTOR, Kind.GROUP_RENDER));
  }

  /**
   * Empty when the digest maps to no reviewed version.
   */
  public static Optional<List<Slot>> of(HostArtifactDigest digest) {
    Objects.requireNonNull(digest, "digest");
    return ReviewedHostArtifacts.cubismVersionOf(digest).map(ClipMaskProbeTargets::forVersion);
  }

  /**
   * One group of six slots per reviewed artifact with a known version, so the same slot can appear
   * more than once.
   */
  public static List<Slot> all() {
    return ReviewedHostArtifacts.all().stream()
        .flatMap(artifact -> ClipMaskProbeTargets.of(artifact).stream())
        .flatMap(Collection::stream)
        .toList();
  }
}
