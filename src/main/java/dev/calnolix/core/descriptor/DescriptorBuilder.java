/*
 * Collects descriptor fields through setters in any order, then hands them to CorePluginDescriptor
 * in one build call. Setters only assign: repeated calls overwrite, and lists are stored as
 * passed. Nothing is validated until build, which rejects any field left or set null, naming it.
 * Most fields start empty, so an unset field builds as blank, but i18n and environment start null
 * and must both be set before build.
 */
package dev.calnolix.core.descriptor;

import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Accumulates one {@link CorePluginDescriptor}'s fields.
 */
final class DescriptorBuilder {
    private String id = "";
    private String name = "";
    private String version = "";
    private String description = "";
    private List<String> entrypoints = List.of();
    private String calnolixApi = "";
    private List<PluginDescriptor.Author> authors = List.of();
    private String license = "";
    /**
     * Optional fields start empty rather than null, so leaving website or category unset still
     * passes build.
     */
    private Optional<String> website = Optional.empty();
    private List<String> resources = List.of();
    /**
     * Starts null, unlike the other reference fields, so build fails with a NullPointerException
     * naming i18n unless i18n() was called.
     */
    private PluginDescriptor.I18n i18n;
    private List<PluginDescriptor.DependencyRef> dependencies = List.of();
    private List<PluginDescriptor.PermissionRef> permissions = List.of();
    private List<String> capabilities = List.of();
    /**
     * Also starts null, so build requires environment() to have been called.
     */
    private PluginDescriptor.Environment environment;
    private Optional<String> category = Optional.empty();
    private List<String> tags = List.of();
    private List<PluginDescriptor.EventExport> eventExports = List.of();
    private List<PluginDescriptor.EventImport> eventImports = List.of();
    private List<PluginDescriptor.EventContract> eventContracts = List.of();
    /**
     * Defaults to false when hotReload() is never called. Being primitive, it needs no null check
     * in build.
     */
    private boolean hotReload;

    /**
     * Setters accept null without complaint; the null only surfaces when build runs.
     */
    void id(String value) { id = value; }
    void name(String value) { name = value; }
    void version(String value) { version = value; }
    void description(String value) { description = value; }
    void entrypoints(List<String> value) { entrypoints = value; }
    void calnolixApi(String value) { calnolixApi = value; }
    void authors(List<PluginDescriptor.Author> value) { authors = value; }
    void license(String value) { license = value; }
    void website(Optional<String> value) { website = value; }
    void resources(List<String> value) { resources = value; }
    void i18n(PluginDescriptor.I18n value) { i18n = value; }
    void dependencies(List<PluginDescriptor.DependencyRef> value) { dependencies = value; }
    void permissions(List<PluginDescriptor.PermissionRef> value) { permissions = value; }
    void capabilities(List<String> value) { capabilities = value; }
    void environment(PluginDescriptor.Environment value) { environment = value; }
    void category(Optional<String> value) { category = value; }
    void tags(List<String> value) { tags = value; }
    void eventExports(List<PluginDescriptor.EventExport> value) { eventExports = value; }
    void eventImports(List<PluginDescriptor.EventImport> value) { eventImports = value; }
    void eventContracts(List<PluginDescriptor.EventContract> value) { eventContracts = value; }
    void hotReload(boolean value) { hotReload = value; }

    CorePluginDescriptor build() {
        // Arguments are positional and several share a type, such as the string fields, so
        // reordering them here would swap values without a compile error.
        return new CorePluginDescriptor(Objects.requireNonNull(id, "id"),
                Objects.requireNonNull(name, "name"),
                Objects.requireNonNull(version, "version"),
                Objects.requireNonNull(description, "description"),
                Objects.requireNonNull(entrypoints, "entrypoints"),
                Objects.requireNonNull(calnolixApi, "calnolixApi"),
                Objects.requireNonNull(authors, "authors"),
                Objects.requireNonNull(license, "license"),
                Objects.requireNonNull(website, "website"),
                Objects.requireNonNull(resources, "resources"),
                Objects.requireNonNull(i18n, "i18n"),
                Objects.requireNonNull(dependencies, "dependencies"),
                Objects.requireNonNull(permissions, "permissions"),
                Objects.requireNonNull(capabilities, "capabilities"),
                Objects.requireNonNull(environment, "environment"),
                Objects.requireNonNull(category, "category"),
                Objects.requireNonNull(tags, "tags"),
                Objects.requireNonNull(eventExports, "eventExports"),
                Objects.requireNonNull(eventImports, "eventImports"),
                Objects.requireNonNull(eventContracts, "eventContracts"),
                hotReload);
    }
}
