/*
 * Turns stored text back into a typed config value, based on the Class the key reports. The method
 * tests each supported type in turn. A parse error, an unsupported type, a non-finite number or an
 * unknown enum name yields an empty Optional instead of an exception.
 */
package dev.calnolix.persistence.config;

import dev.calnolix.sdk.config.ConfigKey;

import java.util.Objects;
import java.util.Optional;

/**
 * The text form typed config values are stored in: strings as they are, booleans as exactly
 * {@code true} or {@code false}, integers in decimal, finite floating-point numbers, and enum
 * constants by name. Other value types are not storable.
 */
public final class TypedConfigCodecSupport {

    private TypedConfigCodecSupport() {
    }

    /** The value a stored text stands for; empty when it is not a valid value of the key's type. */
    public static <T> Optional<T> decode(ConfigKey<T> key, String encoded) {
        Objects.requireNonNull(key, "key");
        // A missing stored text decodes to empty rather than failing.
        if (encoded == null) {
            return Optional.empty();
        }
        Class<T> type = key.type();
        try {
            Object value;
            if (type == String.class) {
                value = encoded;
            } else if (type == Boolean.class) {
                // The match is case-sensitive: "true" decodes, while "TRUE" or " true" decodes to
                // empty.
                value = encoded.equals("true") ? Boolean.TRUE : encoded.equals("false") ? Boolean.FALSE : null;
            } else if (type == Integer.class) {
                // Integer.valueOf accepts an optional sign and decimal digits only. "12" gives 12,
                // while "1.5", " 12" or a value beyond the int range throws NumberFormatException
                // and becomes empty.
                value = Integer.valueOf(encoded);
            } else if (type == Long.class) {
                value = Long.valueOf(encoded);
            } else if (type == Double.class) {
                // parseDouble also accepts forms such as "1e3", but "NaN" and "Infinity" parse to
                // non-finite values and are rejected on the next line.
                double number = Double.parseDouble(encoded);
                value = Double.isFinite(number) ? number : null;
            } else if (type == Float.class) {
                float number = Float.parseFloat(encoded);
                value = Float.isFinite(number) ? number : null;
            } else if (type.isEnum()) {
                value = enumConstant(type, encoded);
            } else {
                value = null;
            }
            // A null value from any branch becomes empty, and the cast narrows the value to the
            // key's type.
            return Optional.ofNullable(value).map(type::cast);
        } catch (NumberFormatException malformed) {
            return Optional.empty();
        }
    }

    private static Object enumConstant(Class<?> type, String name) {
        // Names are compared exactly against Enum.name(), so a near match such as the wrong case
        // returns null and then decodes to empty.
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
