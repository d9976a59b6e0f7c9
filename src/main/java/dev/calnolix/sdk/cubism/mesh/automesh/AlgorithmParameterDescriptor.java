/*
 * Defines the five kinds of parameter an auto-mesh algorithm can declare. Each record checks its
 * own schema in its constructor, and then turns incoming string values into one canonical string
 * through canonicalize. Every record first validates its id, label and description through
 * AutoMeshContracts, then checks its own type-specific bounds. canonicalDefaultValue returns the
 * default in the same form canonicalize would produce, so a default and an equal user value
 * compare as equal strings. Invalid input fails with an exception and is never clamped or coerced.
 */
package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Algorithm-defined parameter schemas. Values are validated and canonicalized as strings; their
 * meaning is left to the algorithm.
 */
@CubismEditor
public sealed interface AlgorithmParameterDescriptor
    permits AlgorithmParameterDescriptor.IntParameter,
        AlgorithmParameterDescriptor.DoubleParameter,
        AlgorithmParameterDescriptor.BoolParameter,
        AlgorithmParameterDescriptor.EnumParameter,
        AlgorithmParameterDescriptor.TextParameter {

  /**
   * Upper bound on the number of options an EnumParameter may declare.
   */
  int MAX_OPTIONS = 128;
  /**
   * Largest decimals count a DoubleParameter accepts; it caps the scale a canonical value may keep
   * after trailing zeros are stripped.
   */
  int MAX_DECIMALS = 9;

  /** Stable id assigned to the value in {@link AutoMeshRequest#parameterValues()}. */
  String id();

  String label();

  String description();

  String canonicalDefaultValue();

  /** Validates a value and returns its canonical string form for this descriptor. */
  String canonicalize(String value);

  /**
   * Whole-number parameter on the grid min, min+step, min+2·step, and so on up to max; max itself
   * is accepted only if it lies on that grid.
   */
  record IntParameter(
      String id, String label, String description, int min, int max, int step, int defaultValue)
      implements AlgorithmParameterDescriptor {

    public IntParameter {
      id = AutoMeshContracts.requireId(id, "id");
      label = AutoMeshContracts.requireText(label, "label", AutoMeshContracts.MAX_LABEL_LENGTH);
      description = AutoMeshContracts.requireDescription(description);
      if (min >= max) {
        throw new IllegalArgumentException("min must be less than max");
      }
      if (step <= 0) {
        throw new IllegalArgumentException("step must be positive");
      }
      if (defaultValue < min || defaultValue > max) {
        throw new IllegalArgumentException("defaultValue must be inside [min, max]");
      }
      // Widening to long keeps the subtraction from overflowing when min and defaultValue sit at
      // opposite ends of the int range, such as min = Integer.MIN_VALUE and defaultValue =
      // Integer.MAX_VALUE.
      if (((long) defaultValue - min) % step != 0) {
        throw new IllegalArgumentException("defaultValue must align to step from min");
      }
    }

    @Override
    public String canonicalDefaultValue() {
      return Integer.toString(defaultValue);
    }

    @Override
    public String canonicalize(String value) {
      // Parsing as long lets a value beyond the int range, such as 3000000000, reach the range
      // check and fail with the range message instead of a parse error.
      long parsed = AutoMeshContracts.requireInteger(value, "value");
      if (parsed < min || parsed > max) {
        throw new IllegalArgumentException("value is outside [" + min + ", " + max + "]");
      }
      // Range is checked first, so parsed - min cannot overflow here. Example: with min -2 and
      // step 3, the value 4 is accepted (offset 6) and 5 is rejected (offset 7, remainder 1).
      if ((parsed - min) % step != 0) {
        throw new IllegalArgumentException(
            "value must align to step " + step + " from min " + min);
      }
      // Re-rendering the parsed number drops leading zeros and a negative zero, so "007" becomes
      // "7" and "-0" becomes "0".
      return Long.toString(parsed);
    }
  }

  /**
   * Decimal parameter checked in exact BigDecimal arithmetic, so step alignment is not disturbed
   * by binary floating-point rounding.
   */
  record DoubleParameter(
      String id,
      String label,
      String description,
      double min,
      double max,
      double step,
      int decimals,
      double defaultValue)
      implements AlgorithmParameterDescriptor {

    public DoubleParameter {
      id = AutoMeshContracts.requireId(id, "id");
      label = AutoMeshContracts.requireText(label, "label", AutoMeshContracts.MAX_LABEL_LENGTH);
      description = AutoMeshContracts.requireDescription(description);
      if (!Double.isFinite(min)
          || !Double.isFinite(max)
          || !Double.isFinite(step)
          || !Double.isFinite(defaultValue)) {
        throw new IllegalArgumentException("min, max, step and defaultValue must be finite");
      }
      if (min >= max) {
        throw new IllegalArgumentException("min must be less than max");
      }
      if (step <= 0.0) {
        throw new IllegalArgumentException("step must be positive");
      }
      if (decimals < 0 || decimals > MAX_DECIMALS) {
        throw new IllegalArgumentException("decimals must be between 0 and 9");
      }
      // The default goes through the same check as any supplied value, so it must lie in range,
      // align to step and fit within decimals.
      requireCanonical(min, max, step, decimals, canonicalText(defaultValue));
    }

    @Override
    public String canonicalDefaultValue() {
      // The default is rendered and then canonicalized again, so a default of 2.0 yields "2"
      // rather than "2.0".
      return canonicalize(canonicalText(defaultValue));
    }

    @Override
    public String canonicalize(String value) {
      return requireCanonical(min, max, step, decimals, value);
    }

    private static String requireCanonical(
        double min, double max, double step, int decimals, String value) {
      // Only plain decimal text gets past requireDecimal; exponent forms such as "1e3" are
      // rejected before any comparison.
      BigDecimal parsed = AutoMeshContracts.requireDecimal(value, "value");
      // Bounds are compared numerically with compareTo, so "1.50" and "1.5" are treated alike.
      if (parsed.compareTo(plainText(min)) < 0 || parsed.compareTo(plainText(max)) > 0) {
        throw new IllegalArgumentException(
            "value is outside [" + plainText(min) + ", " + plainText(max) + "]");
      }
      // Trailing zeros are stripped before the scale check, so "0.500" counts as one decimal and
      // passes with decimals = 1.
      BigDecimal canonical = parsed.stripTrailingZeros();
      if (canonical.scale() > decimals) {
        throw new IllegalArgumentException("value must have at most " + decimals + " decimals");
      }
      // Alignment uses exact BigDecimal.remainder. For example, with min 0.1 and step 0.25, the
      // value 0.6 gives offset 0.5 and remainder 0, while 0.7 gives remainder 0.1 and is rejected.
      BigDecimal offset = parsed.subtract(plainText(min));
      if (offset.remainder(plainText(step)).compareTo(BigDecimal.ZERO) != 0) {
        throw new IllegalArgumentException(
            "value must align to step " + plainText(step) + " from min " + plainText(min));
      }
      // toPlainString keeps whole numbers out of exponent notation, so "100.0" strips to 1E+2 but
      // is returned as "100".
      return canonical.toPlainString();
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes exactly
     * 0.1 rather than its long binary expansion.
     */
    private static BigDecimal plainText(double value) {
      return BigDecimal.valueOf(value);
    }

    private static String canonicalText(double value) {
      return plainText(value).toPlainString();
    }
  }

  record BoolParameter(String id, String label, String description, boolean defaultValue)
      implements AlgorithmParameterDescriptor {

    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public BoolParameter {
      id = AutoMeshContracts.requireId(id, "id");
      label = AutoMeshContracts.requireText(label, "label", AutoMeshContracts.MAX_LABEL_LENGTH);
      description = AutoMeshContracts.requireDescription(description);
    }

    @Override
    public String canonicalDefaultValue() {
      return Boolean.toString(defaultValue);
    }

    @Override
    public String canonicalize(String value) {
      Objects.requireNonNull(value, "value");
      // Matching is exact and case-sensitive, so "TRUE" or " true" is rejected; an accepted value
      // is already canonical and is returned as is.
      if (!TRUE.equals(value) && !FALSE.equals(value)) {
        throw new IllegalArgumentException("value must be true or false");
      }
      return value;
    }
  }

  record EnumParameter(
      String id,
      String label,
      String description,
      List<Option> options,
      String defaultOptionValue)
      implements AlgorithmParameterDescriptor {

    public EnumParameter {
      id = AutoMeshContracts.requireId(id, "id");
      label = AutoMeshContracts.requireText(label, "label", AutoMeshContracts.MAX_LABEL_LENGTH);
      description = AutoMeshContracts.requireDescription(description);
      // List.copyOf rejects null elements, and copying before the checks means later changes to
      // the caller's list cannot affect the descriptor.
      options = List.copyOf(Objects.requireNonNull(options, "options"));
      if (options.isEmpty() || options.size() > MAX_OPTIONS) {
        throw new IllegalArgumentException("options must contain between 1 and 128 entries");
      }
      HashSet<String> values = new HashSet<>();
      for (Option option : options) {
        Objects.requireNonNull(option, "option");
        // Uniqueness applies to option values only; two options may share a label.
        if (!values.add(option.value())) {
          throw new IllegalArgumentException("option values must be unique");
        }
      }
      // A null default also fails here with IllegalArgumentException, because the set holds only
      // the non-null option values.
      if (!values.contains(defaultOptionValue)) {
        throw new IllegalArgumentException(
            "defaultOptionValue must name one of the declared options");
      }
    }

    @Override
    public String canonicalDefaultValue() {
      return defaultOptionValue;
    }

    @Override
    public String canonicalize(String value) {
      Objects.requireNonNull(value, "value");
      // Linear scan over at most 128 options; the match is exact and case-sensitive.
      for (Option option : options) {
        if (option.value().equals(value)) {
          return value;
        }
      }
      throw new IllegalArgumentException("value must name one of the declared options");
    }

    public record Option(String value, String label) {
      public Option {
        // Both value and label must be non-blank and at most 128 characters; value is the string
        // canonicalize accepts and returns.
        value = AutoMeshContracts.requireText(value, "value", AutoMeshContracts.MAX_LABEL_LENGTH);
        label = AutoMeshContracts.requireText(label, "label", AutoMeshContracts.MAX_LABEL_LENGTH);
      }
    }
  }

  record TextParameter(
      String id, String label, String description, int maxLength, String defaultValue)
      implements AlgorithmParameterDescriptor {

    public TextParameter {
      id = AutoMeshContracts.requireId(id, "id");
      label = AutoMeshContracts.requireText(label, "label", AutoMeshContracts.MAX_LABEL_LENGTH);
      description = AutoMeshContracts.requireDescription(description);
      // The length cap is bounded by the shared text limit, so maxLength runs from 1 to 4096.
      if (maxLength < 1 || maxLength > AutoMeshContracts.MAX_TEXT_LENGTH) {
        throw new IllegalArgumentException("maxLength must be between 1 and 4096");
      }
      // Unlike the label, the default may be empty or blank; it only has to be non-null and within
      // maxLength.
      defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
      if (defaultValue.length() > maxLength) {
        throw new IllegalArgumentException("defaultValue must contain at most maxLength characters");
      }
    }

    @Override
    public String canonicalDefaultValue() {
      return defaultValue;
    }

    @Override
    public String canonicalize(String value) {
      Objects.requireNonNull(value, "value");
      // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane uses
      // two. Empty text is accepted, and the value is returned untrimmed.
      if (value.length() > maxLength) {
        throw new IllegalArgumentException("value must contain at most " + maxLength + " characters");
      }
      return value;
    }
  }
}
