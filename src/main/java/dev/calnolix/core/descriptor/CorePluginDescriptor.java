/*
 * Holds a plugin descriptor as an immutable record implementing PluginDescriptor, with nested
 * records for its parts. The compact constructor refuses nulls in the scalar and Optional
 * components and replaces every list with List.copyOf. The nested records keep their values as
 * given, except CoreI18n, whose locale list is copied the same way.
 */
package dev.calnolix.core.descriptor;

import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The runtime's immutable {@link PluginDescriptor}, as {@link DescriptorBuilder#build} assembles it
 * from a validated plugin.json. Lists are copied, so later changes to the reader's lists are not
 * seen.
 */
public record CorePluginDescriptor(
        String id,
        String name,
        String version,
        String description,
        List<String> entrypoints,
        String calnolixApi,
        List<PluginDescriptor.Author> authors,
        String license,
        Optional<String> website,
        List<String> resources,
        PluginDescriptor.I18n i18n,
        List<PluginDescriptor.DependencyRef> dependencies,
        List<PluginDescriptor.PermissionRef> permissions,
        List<String> capabilities,
        PluginDescriptor.Environment environment,
        Optional<String> category,
        List<String> tags,
        List<PluginDescriptor.EventExport> eventExports,
        List<PluginDescriptor.EventImport> eventImports,
        List<PluginDescriptor.EventContract> eventContracts,
        boolean hotReload) implements PluginDescriptor {

    /**
     * A null component fails here with a NullPointerException naming it. hotReload is a primitive
     * and needs no check.
     */
    public CorePluginDescriptor {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(description, "description");
        // List.copyOf throws for a null list or a null element, so each list component must be
        // non-null and free of null entries.
        entrypoints = List.copyOf(entrypoints);
        Objects.requireNonNull(calnolixApi, "calnolixApi");
        // The copy is shallow: the list is new, but the Author objects in it are the same
        // instances.
        authors = List.copyOf(authors);
        Objects.requireNonNull(license, "license");
        // website and category are Optionals, so an absent value is Optional.empty, never null.
        Objects.requireNonNull(website, "website");
        resources = List.copyOf(resources);
        Objects.requireNonNull(i18n, "i18n");
        dependencies = List.copyOf(dependencies);
        permissions = List.copyOf(permissions);
        capabilities = List.copyOf(capabilities);
        Objects.requireNonNull(environment, "environment");
        Objects.requireNonNull(category, "category");
        tags = List.copyOf(tags);
        eventExports = List.copyOf(eventExports);
        eventImports = List.copyOf(eventImports);
        eventContracts = List.copyOf(eventContracts);
    }

    /** A declared author. */
    public record CoreAuthor(String name, Optional<String> email) implements PluginDescriptor.Author {
    }

    /** The message bundle base name and its locale catalogs. */
    public record CoreI18n(String baseName, List<String> locales) implements PluginDescriptor.I18n {
        public CoreI18n {
            // Copied here as well, so a CoreI18n built directly, not through the outer
            // constructor, still holds an unmodifiable list. baseName is stored as given.
            locales = List.copyOf(locales);
        }
    }

    /** A dependency on another plugin. */
    public record CoreDependencyRef(String id, String type, String version, String ordering,
            Optional<String> reason) implements PluginDescriptor.DependencyRef {
    }

    /** A requested permission. */
    public record CorePermissionRef(String id, String scope, Optional<String> reason)
            implements PluginDescriptor.PermissionRef {
    }

    /** Runtime environment requirements. */
    public record CoreEnvironment(boolean requiresCubism, String ui) implements PluginDescriptor.Environment {
    }

    /** An event the plugin publishes. */
    public record CoreEventExport(String id, String contractVersion, String eventType)
            implements PluginDescriptor.EventExport {
    }

    /** An event the plugin consumes from a provider plugin. */
    public record CoreEventImport(String provider, String eventId, String contractVersion, String eventType,
            boolean required) implements PluginDescriptor.EventImport {
    }

    /** An event contract artifact and its digest. */
    public record CoreEventContract(String id, String version, String artifact, String sha256)
            implements PluginDescriptor.EventContract {
    }
}
