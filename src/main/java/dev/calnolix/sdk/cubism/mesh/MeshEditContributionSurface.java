/*
 * Lets plugins join host mesh deletions through a MeshEditParticipant and add a mirror-axis angle
 * control, each call returning a Registration. The nested record checks a control's fields when it
 * is built. unavailable() returns a singleton that reports isAvailable as false and throws
 * UnsupportedOperationException from both registration methods.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.function.Consumer;

/** Mesh edit contribution surface exported by the host. */
@CubismEditor(from = "5.0.00")
public interface MeshEditContributionSurface {
  record MirrorAxisAngleControl(
      String contributionId,
      String label,
      String resetToolTip,
      float minimumDegrees,
      float maximumDegrees,
      float stepDegrees,
      Consumer<Float> onAngleChanged) {
    public MirrorAxisAngleControl {
      if (contributionId == null || contributionId.isBlank()) {
        throw new IllegalArgumentException("contributionId must not be blank");
      }
      if (label == null || label.isBlank()) {
        throw new IllegalArgumentException("label must not be blank");
      }
      // A missing tooltip is allowed and replaced, so the component is never null, unlike the id
      // and label, which must hold non-whitespace text.
      resetToolTip = resetToolTip == null ? "" : resetToolTip;
      // The range must be finite and strictly increasing with a positive step: min -90, max 90,
      // step 1 passes, while equal bounds or a zero step throw.
      if (!Float.isFinite(minimumDegrees)
          || !Float.isFinite(maximumDegrees)
          || !Float.isFinite(stepDegrees)
          || minimumDegrees >= maximumDegrees
          || stepDegrees <= 0f) {
        throw new IllegalArgumentException("mirror-axis angle range is invalid");
      }
      // A null callback throws NullPointerException here rather than the IllegalArgumentException
      // used for the other fields.
      onAngleChanged = Objects.requireNonNull(onAngleChanged, "onAngleChanged");
    }
  }

  default boolean isAvailable() { return true; }

  Registration participate(MeshEditParticipant participant);

  Registration contributeMirrorAxisAngleControl(MirrorAxisAngleControl contribution);

  static MeshEditContributionSurface unavailable() {
    return Unavailable.INSTANCE;
  }

  enum Unavailable implements MeshEditContributionSurface {
    INSTANCE;

    @Override
    public boolean isAvailable() { return false; }

    @Override
    public Registration participate(MeshEditParticipant participant) {
      throw unavailable();
    }

    @Override
    public Registration contributeMirrorAxisAngleControl(MirrorAxisAngleControl contribution) {
      throw unavailable();
    }

    private static UnsupportedOperationException unavailable() {
      return new UnsupportedOperationException("meshEditContribution service is not available");
    }
  }
}
