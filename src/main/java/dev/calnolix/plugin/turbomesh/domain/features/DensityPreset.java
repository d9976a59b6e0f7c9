/*
 * Names the density presets and converts a constant name to a trimmed, lower-case, hyphenated
 * token, for example SOFT_STRIP to soft-strip.
 */
package dev.calnolix.plugin.turbomesh.domain.features;

import java.util.Locale;

public enum DensityPreset {
  AUTO_BLEND,
  SOFT_STRIP,
  SOFT_SHEET,
  RIGID_GEOMETRY;

  private static final char CONSTANT_SEPARATOR = '_';
  private static final char TOKEN_SEPARATOR = '-';

  public String keyToken() {
    return tokenOf(name());
  }

  public static String tokenOf(String presetName) {
    return presetName.trim().toLowerCase(Locale.ROOT).replace(CONSTANT_SEPARATOR, TOKEN_SEPARATOR);
  }
}
