/*
 * Holds validated settings for feature-driven mesh density: band widths in UV units, per-feature
 * weights, direction and base density factors and corner detection parameters. Values come from a
 * preset table, from system properties layered over a preset, or from copy methods that change one
 * field; every path goes through the compact constructor, so invalid combinations throw
 * IllegalArgumentException.
 */
package dev.calnolix.plugin.turbomesh.domain.features;

import static dev.calnolix.plugin.turbomesh.domain.PropertyOverrides.doubleProperty;
import static dev.calnolix.plugin.turbomesh.domain.PropertyOverrides.intProperty;

public record FeatureOptions(
    boolean enabled,
    DensityPreset preset,
    double boundaryBandUv,
    double cornerBandUv,
    double narrowWidthUv,
    double weightBoundary,
    double weightCorner,
    double weightNarrow,
    double weightTexture,
    double textureContrast,
    double directionInfluence,
    double baseDensity,
    double minRadiusFactor,
    double cornerTurnRadians,
    int cornerScales) {
  /**
   * The range checks other than the weight check are written in negated form so that a NaN fails
   * them too; minRadiusFactor excludes 0 but allows 1.
   */
  public FeatureOptions {
    if (preset == null) {
      throw new IllegalArgumentException("preset is required");
    }
    if (!(boundaryBandUv > 0) || !(cornerBandUv > 0) || !(narrowWidthUv > 0)) {
      throw new IllegalArgumentException("feature length settings must be positive");
    }
    if (weightBoundary < 0
        || weightCorner < 0
        || weightNarrow < 0
        || weightTexture < 0) {
      throw new IllegalArgumentException("feature weights must be non-negative");
    }
    if (!(textureContrast > 0)) {
      throw new IllegalArgumentException("textureContrast must be positive");
    }
    if (!(directionInfluence >= 0 && directionInfluence <= 1)) {
      throw new IllegalArgumentException("directionInfluence must lie in [0, 1]");
    }
    if (!(baseDensity >= 0 && baseDensity <= 1)) {
      throw new IllegalArgumentException("baseDensity must lie in [0, 1]");
    }
    if (!(minRadiusFactor > 0 && minRadiusFactor <= 1)) {
      throw new IllegalArgumentException("minRadiusFactor must lie in (0, 1]");
    }
    if (!(cornerTurnRadians > 0) || cornerScales < 1) {
      throw new IllegalArgumentException("corner settings are out of range");
    }
  }

  /**
   * Same numbers as AUTO_BLEND but with enabled false and both weightTexture and
   * directionInfluence set to 0.
   */
  public static FeatureOptions disabled() {
    return new FeatureOptions(
        false,
        DensityPreset.AUTO_BLEND,
        0.05,
        0.03,
        0.08,
        0.50,
        0.30,
        0.20,
        0.0,
        0.25,
        0.0,
        0.25,
        0.35,
        Math.toRadians(40),
        3);
  }

  public static FeatureOptions defaults() {
    return forPreset(DensityPreset.AUTO_BLEND);
  }

  /**
   * Each preset is a full fixed set of values in component order; for example RIGID_GEOMETRY
   * raises the boundary and corner weights to 0.6 and 0.5, lowers directionInfluence to 0.05 and
   * uses four corner scales, while SOFT_STRIP favours narrow regions with weightNarrow 0.55 and
   * directionInfluence 0.6. A null preset throws NullPointerException from the switch.
   */
  public static FeatureOptions forPreset(DensityPreset preset) {
    return switch (preset) {
      case AUTO_BLEND -> new FeatureOptions(
          true,
          preset,
          0.050,
          0.030,
          0.080,
          0.500,
          0.300,
          0.200,
          0.350,
          0.250,
          0.300,
          0.250,
          0.350,
          Math.toRadians(40),
          3);
      case SOFT_STRIP -> new FeatureOptions(
          true,
          preset,
          0.040,
          0.025,
          0.060,
          0.450,
          0.250,
          0.550,
          0.450,
          0.200,
          0.600,
          0.250,
          0.300,
          Math.toRadians(45),
          3);
      case SOFT_SHEET -> new FeatureOptions(
          true,
          preset,
          0.060,
          0.040,
          0.120,
          0.500,
          0.300,
          0.100,
          0.250,
          0.250,
          0.200,
          0.300,
          0.450,
          Math.toRadians(40),
          3);
      case RIGID_GEOMETRY -> new FeatureOptions(
          true,
          preset,
          0.050,
          0.030,
          0.080,
          0.600,
          0.500,
          0.100,
          0.050,
          0.300,
          0.050,
          0.150,
          0.500,
          Math.toRadians(35),
          4);
    };
  }

  /**
   * Copies every component and replaces only enabled; the constructor runs again, as it does for
   * withDirectionInfluence, where a value outside [0, 1] throws.
   */
  public FeatureOptions withEnabled(boolean value) {
    return new FeatureOptions(
        value,
        preset,
        boundaryBandUv,
        cornerBandUv,
        narrowWidthUv,
        weightBoundary,
        weightCorner,
        weightNarrow,
        weightTexture,
        textureContrast,
        directionInfluence,
        baseDensity,
        minRadiusFactor,
        cornerTurnRadians,
        cornerScales);
  }

  public FeatureOptions withDirectionInfluence(double value) {
    return new FeatureOptions(
        enabled,
        preset,
        boundaryBandUv,
        cornerBandUv,
        narrowWidthUv,
        weightBoundary,
        weightCorner,
        weightNarrow,
        weightTexture,
        textureContrast,
        value,
        baseDensity,
        minRadiusFactor,
        cornerTurnRadians,
        cornerScales);
  }

  /**
   * Reads turboMesh.features as the on switch, defaulting to false whatever the preset says, since
   * Boolean.parseBoolean accepts only true in any letter case. An unknown or empty preset name
   * falls back to AUTO_BLEND, and each numeric setting is then read through doubleProperty or
   * intProperty with the chosen preset's value as default and the bounds written beside it.
   */
  public static FeatureOptions fromSystemProperties() {
    var base = defaults();
    var enabled = Boolean.parseBoolean(System.getProperty("turboMesh.features", "false").trim());
    var preset = parsePreset(System.getProperty("turboMesh.features.preset", "").trim());
    var fixed = preset == null ? base : forPreset(preset);
    return new FeatureOptions(
        enabled,
        fixed.preset(),
        doubleProperty("turboMesh.features.boundaryBandUv", fixed.boundaryBandUv(), 0.004, 0.25),
        doubleProperty("turboMesh.features.cornerBandUv", fixed.cornerBandUv(), 0.002, 0.25),
        doubleProperty("turboMesh.features.narrowWidthUv", fixed.narrowWidthUv(), 0.004, 0.5),
        doubleProperty("turboMesh.features.weightBoundary", fixed.weightBoundary(), 0, 4),
        doubleProperty("turboMesh.features.weightCorner", fixed.weightCorner(), 0, 4),
        doubleProperty("turboMesh.features.weightNarrow", fixed.weightNarrow(), 0, 4),
        doubleProperty("turboMesh.features.weightTexture", fixed.weightTexture(), 0, 4),
        doubleProperty("turboMesh.features.textureContrast", fixed.textureContrast(), 0.02, 1),
        doubleProperty("turboMesh.features.directionInfluence", fixed.directionInfluence(), 0, 1),
        doubleProperty("turboMesh.features.baseDensity", fixed.baseDensity(), 0, 1),
        doubleProperty("turboMesh.features.minRadiusFactor", fixed.minRadiusFactor(), 0.05, 1),
        doubleProperty(
            "turboMesh.features.cornerTurnRadians",
            fixed.cornerTurnRadians(),
            Math.toRadians(5),
            Math.toRadians(170)),
        intProperty("turboMesh.features.cornerScales", fixed.cornerScales(), 1, 6));
  }

  /**
   * Matches the constant name ignoring case, so soft_strip selects SOFT_STRIP while the hyphenated
   * token soft-strip does not; no match gives null.
   */
  private static DensityPreset parsePreset(String name) {
    if (name.isEmpty()) {
      return null;
    }
    for (var preset : DensityPreset.values()) {
      if (preset.name().equalsIgnoreCase(name)) {
        return preset;
      }
    }
    return null;
  }
}
