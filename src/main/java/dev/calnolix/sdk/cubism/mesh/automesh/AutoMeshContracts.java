/*
 * Shared static checks called from the auto-mesh records' constructors and from the descriptors.
 * Each check returns its input unchanged or a parsed number. Apart from requireDescription, which
 * maps null to an empty string, they throw NullPointerException for null and
 * IllegalArgumentException for bad content. All lengths count UTF-16 code units.
 */
package dev.calnolix.sdk.cubism.mesh.automesh;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.regex.Pattern;

/** Fail-fast request, descriptor and result validation for the auto-mesh API. */
final class AutoMeshContracts {

  static final int MAX_ID_LENGTH = 128;
  static final int MAX_LABEL_LENGTH = 128;
  static final int MAX_DESCRIPTION_LENGTH = 512;
  static final int MAX_TEXT_LENGTH = 4096;
  static final int MAX_TARGET_ID_LENGTH = 256;
  /**
   * Ids start with an ASCII letter or digit and continue with letters, digits, dot, underscore or
   * hyphen, so "grid-2.v1" passes while "-grid" and "my grid" fail.
   */
  private static final Pattern ID_PATTERN = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9._-]*");
  private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d+");
  /**
   * Accepts an optional minus, digits and an optional fraction with at least one digit, so "+1",
   * ".5", "5." and "1e3" are all rejected.
   */
  private static final Pattern DECIMAL_PATTERN = Pattern.compile("-?\\d+(?:\\.\\d+)?");

  private AutoMeshContracts() {}

  static String requireId(String value, String name) {
    String id = requireText(value, name, MAX_ID_LENGTH);
    if (!ID_PATTERN.matcher(id).matches()) {
      throw new IllegalArgumentException(name + " contains unsupported characters");
    }
    return id;
  }

  /**
   * Host ids get only the non-blank and length checks, with a 256 limit and no character pattern.
   */
  static String requireHostId(String value, String name) {
    return requireText(value, name, MAX_TARGET_ID_LENGTH);
  }

  static String requireText(String value, String name, int maxLength) {
    Objects.requireNonNull(value, name);
    // isBlank also rejects text made only of whitespace, such as three spaces.
    if (value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
    if (value.length() > maxLength) {
      throw new IllegalArgumentException(name + " must contain at most " + maxLength + " characters");
    }
    return value;
  }

  /**
   * A null description becomes an empty string, and blank text is allowed, unlike with
   * requireText.
   */
  static String requireDescription(String value) {
    if (value == null) {
      return "";
    }
    if (value.length() > MAX_DESCRIPTION_LENGTH) {
      throw new IllegalArgumentException(
          "description must contain at most " + MAX_DESCRIPTION_LENGTH + " characters");
    }
    return value;
  }

  /**
   * Values may be empty or blank; only null and over-length input are refused.
   */
  static String requireValue(String value, String name) {
    Objects.requireNonNull(value, name);
    if (value.length() > MAX_TEXT_LENGTH) {
      throw new IllegalArgumentException(name + " must contain at most " + MAX_TEXT_LENGTH + " characters");
    }
    return value;
  }

  static long requireInteger(String value, String name) {
    Objects.requireNonNull(value, name);
    if (!INTEGER_PATTERN.matcher(value).matches()) {
      throw new IllegalArgumentException(name + " must be a decimal integer");
    }
    try {
      // The pattern admits only digits after an optional minus, so the parse can fail only on
      // overflow, such as "9223372036854775808".
      return Long.parseLong(value);
    } catch (NumberFormatException overflow) {
      throw new IllegalArgumentException(name + " is outside the supported integer range", overflow);
    }
  }

  static BigDecimal requireDecimal(String value, String name) {
    Objects.requireNonNull(value, name);
    if (!DECIMAL_PATTERN.matcher(value).matches()) {
      throw new IllegalArgumentException(name + " must be a decimal number");
    }
    return new BigDecimal(value);
  }
}
