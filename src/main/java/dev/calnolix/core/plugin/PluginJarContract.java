/*
 * Checks a plugin JAR's entry list against its parsed descriptor. validate first walks every entry
 * name once, rejecting unsafe or framework-namespace names and collecting the rest. It then
 * requires the descriptor entry, entrypoint class files, message bundles, resource roots and event
 * contract artifacts in that order, stopping at the first violation. bundleEntry computes the
 * bundle paths that validate requires.
 */
package dev.calnolix.core.plugin;

import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * What a plugin JAR must hold beside its descriptor: the descriptor entry itself, one class file
 * per entrypoint, the default message bundle and one bundle per declared locale, at least one
 * entry under every declared resource root, and every declared event contract artifact. Entry
 * names must be normalized relative paths, and a plugin may not ship classes in the framework's
 * own namespace.
 */
public final class PluginJarContract {

    /** The descriptor entry every plugin JAR carries. */
    public static final String DESCRIPTOR_ENTRY = "META-INF/calnolix/plugin.json";

    /** First-party plugin ids withdrawn from distribution; no longer updated or offered. None so far. */
    public static final Set<String> RETIRED_PLUGIN_IDS = Set.of();

    /**
     * Together these two carve an exception out of the framework namespace:
     * dev/calnolix/core/A.class is refused, while dev/calnolix/plugin/x/A.class is allowed.
     */
    private static final String FRAMEWORK_NAMESPACE = "dev/calnolix/";
    private static final String PLUGIN_NAMESPACE = "dev/calnolix/plugin/";

    private PluginJarContract() {
    }

    /** A JAR that does not match its descriptor. */
    public static final class PluginJarContractException extends Exception {
        private static final long serialVersionUID = 1L;

        public PluginJarContractException(String message) {
            super(message);
        }
    }

    /**
     * Checks the JAR's entry names against its descriptor.
     *
     * @param descriptor the JAR's parsed descriptor
     * @param entryNames the JAR's file entries (directories left out)
     * @param source where the JAR came from, for the message
     * @throws PluginJarContractException naming the first violation
     */
    public static void validate(PluginDescriptor descriptor, Collection<String> entryNames, String source)
            throws PluginJarContractException {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(entryNames, "entryNames");
        // A set turns the later existence checks into simple lookups and folds duplicate names
        // into one.
        Set<String> entries = new HashSet<>();
        for (String name : entryNames) {
            // Name safety is checked before the namespace rule, so a name like dev/calnolix/../x
            // is reported as unsafe.
            if (!isNormalizedEntry(name)) {
                throw violation(source, "unsafe entry name " + name);
            }
            if (name.startsWith(FRAMEWORK_NAMESPACE) && !name.startsWith(PLUGIN_NAMESPACE)) {
                throw violation(source, "entry in the framework namespace " + name);
            }
            entries.add(name);
        }
        require(entries, DESCRIPTOR_ENTRY, source, "descriptor");
        for (String entrypoint : descriptor.entrypoints()) {
            // Binary names map to paths by swapping dots for slashes, so com.acme.Main must appear
            // as com/acme/Main.class.
            require(entries, entrypoint.replace('.', '/') + ".class", source, "entrypoint " + entrypoint);
        }
        String baseName = descriptor.i18n().baseName();
        // The default bundle is required even when no locales are declared.
        require(entries, bundleEntry(baseName, null), source, "default message bundle");
        for (String locale : descriptor.i18n().locales()) {
            require(entries, bundleEntry(baseName, locale), source, "message bundle for " + locale);
        }
        for (String root : descriptor.resources()) {
            // A root is satisfied by any entry whose name starts with it, so root assets/ is met
            // by assets/icon.png; each root scans the whole entry set.
            if (entries.stream().noneMatch(name -> name.startsWith(root))) {
                throw violation(source, "resource root " + root + " is empty");
            }
        }
        for (PluginDescriptor.EventContract contract : descriptor.eventContracts()) {
            require(entries, contract.artifact(), source, "event contract " + contract.id());
        }
    }

    /**
     * The JAR entry of a message bundle: {@code <baseName>.properties} for the default bundle, or
     * {@code <baseName>_<locale>.properties} with the locale's hyphens as underscores, such as
     * {@code i18n/messages_zh_CN.properties}.
     */
    public static String bundleEntry(String baseName, String locale) {
        Objects.requireNonNull(baseName, "baseName");
        // A null or empty locale selects the default bundle; base i18n/messages with locale en
        // gives i18n/messages_en.properties.
        return locale == null || locale.isEmpty()
                ? baseName + ".properties"
                : baseName + "_" + locale.replace('-', '_') + ".properties";
    }

    private static void require(Set<String> entries, String name, String source, String what)
            throws PluginJarContractException {
        if (!entries.contains(name)) {
            throw violation(source, what + " is missing: " + name);
        }
    }

    private static boolean isNormalizedEntry(String name) {
        // Refuses absolute paths, backslash separators, colons such as drive letters, and NUL
        // characters before looking at segments.
        if (name == null || name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0
                || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so a/ and a//b both produce an empty segment
        // and are refused; . and .. segments are refused anywhere.
        for (String segment : name.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static PluginJarContractException violation(String source, String message) {
        // Without a source the message stands alone; otherwise it reads source: message.
        return new PluginJarContractException(source == null || source.isEmpty() ? message : source + ": " + message);
    }
}
