/*
 * Builds one plugin's immutable message table. The default catalog is read first,
 * PluginLocaleResolver.catalogFor then picks the declared catalog for the effective locale, and
 * that catalog is read on top so its keys replace the defaults. Catalogs that are missing or fail
 * to parse, and a locale no catalog serves, are recorded in the diagnostic sink and never thrown.
 * Lookups read the frozen map; a missing key comes back as the key itself.
 */
package dev.calnolix.i18n;

import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/**
 * A plugin's messages in the effective locale: its default catalog
 * ({@code <baseName>.properties}) overlaid with the declared catalog that serves the locale
 * ({@code <baseName>_<id>.properties}, see {@link PluginJarContract#bundleEntry}). Catalogs are read
 * once, as UTF-8, from the plugin's own class loader.
 */
public final class RuntimePluginLocalization implements PluginLocalization {

    /**
     * The locale of the catalog actually applied, not the requested one; it is English when only
     * the default catalog is used.
     */
    private final Locale locale;
    private final Map<String, String> messages;

    private RuntimePluginLocalization(Locale locale, Map<String, String> messages) {
        this.locale = locale;
        // Copied into an unmodifiable map, so lookups never see later changes to the builder map.
        this.messages = Map.copyOf(messages);
    }

    /**
     * Loads the plugin's catalogs. Missing or unreadable catalogs and a locale no catalog serves are
     * reported; the messages that could be read are still used.
     */
    public static RuntimePluginLocalization load(PluginDescriptor descriptor, ClassLoader loader, Locale effective,
            LocalizationDiagnosticSink diagnostics) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(effective, "effective");
        Objects.requireNonNull(diagnostics, "diagnostics");
        String baseName = descriptor.i18n().baseName();
        Map<String, String> messages = new HashMap<>();
        // The default catalog is read first on purpose: later puts overwrite earlier ones, so the
        // locale catalog wins key by key.
        read(descriptor.id(), loader, PluginJarContract.bundleEntry(baseName, null), messages, diagnostics);
        Optional<String> catalog = PluginLocaleResolver.catalogFor(effective, descriptor.i18n().locales());
        // Stays English whenever no declared catalog serves the effective locale, whatever that
        // locale is.
        Locale resolved = Locale.ENGLISH;
        if (catalog.isPresent()) {
            read(descriptor.id(), loader, PluginJarContract.bundleEntry(baseName, catalog.get()), messages, diagnostics);
            resolved = Locale.forLanguageTag(catalog.get());
        } else if (!effective.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            diagnostics.record(new LocalizationDiagnostic(descriptor.id(), LocalizationDiagnostic.Code.LOCALE_FALLBACK,
                    "No catalog for " + effective.toLanguageTag() + "; using the default catalog"));
        }
        return new RuntimePluginLocalization(resolved, messages);
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public boolean contains(String key) {
        // Tells a real entry apart from the key echo that text returns for a missing key.
        return messages.containsKey(Objects.requireNonNull(key, "key"));
    }

    @Override
    public String text(String key) {
        // A missing key returns the key itself, so an untranslated message shows its key rather
        // than null.
        return messages.getOrDefault(Objects.requireNonNull(key, "key"), key);
    }

    private static void read(String pluginId, ClassLoader loader, String entry, Map<String, String> messages,
            LocalizationDiagnosticSink diagnostics) {
        // An absent resource yields null and is recorded as CATALOG_MISSING, leaving the map
        // untouched.
        try (InputStream in = loader.getResourceAsStream(entry)) {
            if (in == null) {
                diagnostics.record(new LocalizationDiagnostic(pluginId, LocalizationDiagnostic.Code.CATALOG_MISSING,
                        "Catalog " + entry + " is missing"));
                return;
            }
            Properties properties = new Properties();
            // Read through a UTF-8 reader, because Properties.load on a raw stream would decode
            // the bytes as ISO-8859-1.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            // Entries are merged only after a complete load, so a catalog that fails partway adds
            // none of its keys.
            properties.stringPropertyNames().forEach(key -> messages.put(key, properties.getProperty(key)));
        } catch (IOException | IllegalArgumentException unreadable) {
            diagnostics.record(new LocalizationDiagnostic(pluginId, LocalizationDiagnostic.Code.CATALOG_UNREADABLE,
                    "Catalog " + entry + " cannot be read: " + unreadable.getMessage()));
        }
    }
}
