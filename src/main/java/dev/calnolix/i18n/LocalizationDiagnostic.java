/*
 * A plain value carrying one localization finding: which plugin, which of three codes, and a
 * message, with the constructor checking only that none of them is null.
 */
package dev.calnolix.i18n;

import java.util.Objects;

/**
 * One localization finding: a catalog that is missing or unreadable, or a setting that could not
 * be honoured.
 *
 * @param pluginId the plugin whose catalogs are concerned
 * @param code what was found
 * @param message human-readable detail
 */
public record LocalizationDiagnostic(String pluginId, Code code, String message) {

    /** What a localization finding reports. */
    public enum Code {
        /** A declared catalog is not in the plugin. */
        CATALOG_MISSING,
        /** A catalog exists but cannot be read. */
        CATALOG_UNREADABLE,
        /** No declared catalog matches the effective locale; the default catalog is used. */
        LOCALE_FALLBACK
    }

    public LocalizationDiagnostic {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(code, "code");
        // Only null is refused, so an empty message is accepted.
        Objects.requireNonNull(message, "message");
    }
}
