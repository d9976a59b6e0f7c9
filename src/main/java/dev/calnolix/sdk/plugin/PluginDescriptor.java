/*
 * Exposes the parsed plugin descriptor: identity, entrypoints, dependencies, permissions,
 * environment, market data and event wiring. Compound entries are nested interfaces. Fields with a
 * fixed set of values are plain strings, with the accepted values named in their docs, so callers
 * compare strings rather than enum constants.
 */
package dev.calnolix.sdk.plugin;

import java.util.List;
import java.util.Optional;

/**
 * A plugin's parsed {@code META-INF/calnolix/plugin.json}. Lists are never null; absent optional
 * fields are empty.
 */
public interface PluginDescriptor {
    /** @return reverse-domain plugin id */
    String id();

    /** @return display name */
    String name();

    /** @return plugin version */
    String version();

    /** @return description */
    String description();

    /** @return binary names of the {@link CalnolixPlugin} entrypoint classes, in start order */
    List<String> entrypoints();

    /** @return Calnolix API version range the plugin was built against */
    String calnolixApi();

    /** @return declared authors */
    List<Author> authors();

    /** @return licence metadata */
    String license();

    /** @return project website */
    Optional<String> website();

    /** @return resource roots the plugin may read, each ending in '/' */
    List<String> resources();

    /** @return message bundle declaration */
    I18n i18n();

    /** @return dependencies on other plugins */
    List<DependencyRef> dependencies();

    /** @return requested permissions */
    List<PermissionRef> permissions();

    /** @return canonical capability ids */
    List<String> capabilities();

    /** @return runtime environment requirements */
    Environment environment();

    /** @return market category */
    Optional<String> category();

    /** @return market tags */
    List<String> tags();

    /** @return events the plugin publishes for others */
    List<EventExport> eventExports();

    /** @return events the plugin consumes from other plugins */
    List<EventImport> eventImports();

    /** @return event contract artifacts shipped in the plugin JAR */
    List<EventContract> eventContracts();

    /** @return whether the plugin may be replaced without restarting the editor */
    boolean hotReload();

    /** A declared author. */
    interface Author {
        /**
         * Author's display name.
         */
        String name();

        /**
         * Author's email; empty when the descriptor gives none.
         */
        Optional<String> email();
    }

    /** Message bundle base name and the locale catalogs shipped with it. */
    interface I18n {
        /**
         * Base name of the plugin's message bundle.
         */
        String baseName();

        /**
         * Locale catalogs shipped alongside that bundle.
         */
        List<String> locales();
    }

    /** A dependency on another plugin. */
    interface DependencyRef {
        /**
         * Id of the plugin depended on.
         */
        String id();

        /** @return {@code required} or {@code optional} */
        String type();

        /** @return accepted version range */
        String version();

        /** @return {@code none}, {@code before} or {@code after} */
        String ordering();

        /**
         * Stated reason for the dependency; empty when none is declared.
         */
        Optional<String> reason();
    }

    /** A requested permission. */
    interface PermissionRef {
        /**
         * Id of the requested permission.
         */
        String id();

        /** @return {@code application} or {@code user} */
        String scope();

        /**
         * Stated reason for the request; empty when none is declared.
         */
        Optional<String> reason();
    }

    /** Runtime environment requirements. */
    interface Environment {
        /**
         * Whether the plugin's environment requirements include Cubism.
         */
        boolean requiresCubism();

        /** @return the UI the plugin needs, {@code none} when it needs none */
        String ui();
    }

    /** An event the plugin publishes. */
    interface EventExport {
        /**
         * Id under which the event is published.
         */
        String id();

        /**
         * Contract version the exported event follows.
         */
        String contractVersion();

        /** @return binary name of the event type */
        String eventType();
    }

    /** An event the plugin consumes from a provider plugin. */
    interface EventImport {
        /**
         * Id of the plugin that publishes the imported event.
         */
        String provider();

        /**
         * Id of the event within the provider's exports.
         */
        String eventId();

        /** @return accepted contract version range */
        String contractVersion();

        /**
         * Binary name of the imported event type, matching EventExport.eventType.
         */
        String eventType();

        /**
         * Whether the import is declared as required rather than optional.
         */
        boolean required();
    }

    /** An event contract artifact and its digest. */
    interface EventContract {
        /**
         * Id of the contract the artifact describes.
         */
        String id();

        /**
         * Version of that contract.
         */
        String version();

        /** @return JAR entry under {@code META-INF/calnolix/contracts/} */
        String artifact();

        /**
         * SHA-256 digest recorded for the artifact.
         */
        String sha256();
    }
}
