package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;

import java.util.Objects;

/** Result contract returned by an algorithm's {@link AutoMeshCompute compute} function. */
@CubismEditor
public sealed interface AutoMeshResult
    permits AutoMeshResult.Success, AutoMeshResult.Rejected, AutoMeshResult.Cancelled {

  /** Replacement geometry computed for the requesting target. */
  record Success(ArtMeshGeometry geometry, String diagnosticSummary) implements AutoMeshResult {

    /** Maximum accepted length, in UTF-16 code units, of a diagnostic summary. */
    public static final int MAX_DIAGNOSTIC_SUMMARY_LENGTH = 512;

    public Success {
      geometry = Objects.requireNonNull(geometry, "geometry");
      // A null summary becomes "", so geometry is the only required field.
      diagnosticSummary = diagnosticSummary == null ? "" : diagnosticSummary;
      if (diagnosticSummary.length() > MAX_DIAGNOSTIC_SUMMARY_LENGTH) {
        throw new IllegalArgumentException(
            "diagnosticSummary must contain at most "
                + MAX_DIAGNOSTIC_SUMMARY_LENGTH
                + " characters");
      }
    }
  }

  /** A normal algorithmic outcome declining the request, with a reason code and reason. */
  record Rejected(String reasonCode, String reason) implements AutoMeshResult {

    /** Maximum accepted length, in UTF-16 code units, of a rejection reason. */
    public static final int MAX_REASON_LENGTH = 512;

    public Rejected {
      // The reason code follows the id pattern, and the reason must be non-blank text.
      reasonCode = AutoMeshContracts.requireId(reasonCode, "reasonCode");
      reason = AutoMeshContracts.requireText(reason, "reason", MAX_REASON_LENGTH);
    }
  }

  /**
   * A single constant carrying no data, so callers can test it with == or match all three results
   * in a switch over the sealed type.
   */
  enum Cancelled implements AutoMeshResult {
    INSTANCE
  }
}
