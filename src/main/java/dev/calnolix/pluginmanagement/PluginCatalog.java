/*
 * Immutable model of a plugin catalog. The top record carries the format and schema identity, a
 * version watermark, the publish time, a catalog digest, a key id and the plugins. Nested records
 * describe each plugin, its localizations, its releases, and each release's dependencies,
 * permissions and downloadable artifact. Every compact constructor rejects null components with a
 * NullPointerException named after the component. Lists and maps are replaced with unmodifiable
 * copies, so later changes to the caller's collections do not reach a built catalog. Validation is
 * structural only: trust, channel, status, type and media type strings are stored as given and
 * only compared by the predicate methods.
 */
package dev.calnolix.pluginmanagement;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record PluginCatalog(
        String format,
        int schemaVersion,
        long catalogVersion,
        Instant publishedAt,
        String catalogSha256,
        String keyId,
        List<CatalogPlugin> plugins) {

    public static final String FORMAT = "calnolix.plugin.catalog";
    public static final String SIGNATURE_FORMAT = "calnolix.plugin.catalog.signature";
    public static final int SCHEMA_VERSION = 2;
    public static final String ALGORITHM_ED25519 = "Ed25519";

    /**
     * Checks run in order: a null format fails with NullPointerException before any mismatch check
     * can fail with IllegalArgumentException. The schema must equal SCHEMA_VERSION exactly, so a
     * catalog declaring 1 or 3 is refused. A catalogVersion of 0 or below is refused, and 1 is the
     * smallest accepted value. The digest and key id are only null-checked, not format-checked.
     */
    public PluginCatalog {
        format = Objects.requireNonNull(format, "format");
        if (!FORMAT.equals(format)) {
            throw new IllegalArgumentException("unsupported catalog format: " + format);
        }
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported catalog schemaVersion: " + schemaVersion);
        }
        if (catalogVersion < 1) {
            throw new IllegalArgumentException("catalogVersion must be positive");
        }
        publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
        catalogSha256 = Objects.requireNonNull(catalogSha256, "catalogSha256");
        keyId = Objects.requireNonNull(keyId, "keyId");
        // List.copyOf also throws on a null element, so a catalog cannot hold a null plugin.
        plugins = List.copyOf(Objects.requireNonNull(plugins, "plugins"));
    }

    /**
     * Linear scan that returns the first plugin whose id equals pluginId exactly, with case
     * mattering. The constructor does not reject duplicate ids, so a later plugin with an
     * already-used id is never returned here. The result is empty when nothing matches.
     */
    public Optional<CatalogPlugin> findPlugin(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        return plugins.stream().filter(plugin -> plugin.id().equals(pluginId)).findFirst();
    }

    public record CatalogPlugin(
            String id,
            String slug,
            String name,
            String summary,
            String trust,
            String author,
            String license,
            String repository,
            String support,
            Map<String, CatalogLocalization> localizations,
            List<CatalogRelease> releases) {

        /**
         * Only TRUST_OFFICIAL is consulted, by isOfficial. A value such as "reviewed-third-party",
         * or any unknown string, counts as not official.
         */
        public static final String TRUST_OFFICIAL = "official";
        public static final String TRUST_REVIEWED_THIRD_PARTY = "reviewed-third-party";

        public CatalogPlugin {
            id = Objects.requireNonNull(id, "id");
            slug = Objects.requireNonNull(slug, "slug");
            name = Objects.requireNonNull(name, "name");
            summary = Objects.requireNonNull(summary, "summary");
            trust = Objects.requireNonNull(trust, "trust");
            author = Objects.requireNonNull(author, "author");
            license = Objects.requireNonNull(license, "license");
            repository = Objects.requireNonNull(repository, "repository");
            support = Objects.requireNonNull(support, "support");
            // Map.copyOf rejects null keys and values, and its iteration order is unspecified, so
            // callers must not rely on localization order.
            localizations = Map.copyOf(Objects.requireNonNull(localizations, "localizations"));
            releases = List.copyOf(Objects.requireNonNull(releases, "releases"));
            // The check runs on the copied list, so a plugin always has at least one release once
            // it is built.
            if (releases.isEmpty()) {
                throw new IllegalArgumentException("plugin must contain at least one release");
            }
        }

        public boolean isOfficial() {
            return TRUST_OFFICIAL.equals(trust);
        }
    }

    public record CatalogLocalization(String name, String summary) {
        public CatalogLocalization {
            name = Objects.requireNonNull(name, "name");
            summary = Objects.requireNonNull(summary, "summary");
        }
    }

    public record CatalogRelease(
            String version,
            String channel,
            String status,
            Instant publishedAt,
            String category,
            List<String> tags,
            String calnolixApi,
            boolean requiresCubism,
            List<String> cubismVersions,
            List<String> platforms,
            List<CatalogDependency> dependencies,
            List<CatalogPermission> permissions,
            String releaseUrl,
            Optional<String> sourceRevision,
            CatalogArtifact artifact,
            boolean hotReload) {

        public static final String CHANNEL_STABLE = "stable";
        public static final String CHANNEL_PREVIEW = "preview";
        public static final String STATUS_ACTIVE = "active";
        public static final String STATUS_YANKED = "yanked";

        /**
         * Convenience form for callers that do not state hot-reload support; it delegates with
         * hotReload set to false.
         */
        public CatalogRelease(
                String version,
                String channel,
                String status,
                Instant publishedAt,
                String category,
                List<String> tags,
                String calnolixApi,
                boolean requiresCubism,
                List<String> cubismVersions,
                List<String> platforms,
                List<CatalogDependency> dependencies,
                List<CatalogPermission> permissions,
                String releaseUrl,
                Optional<String> sourceRevision,
                CatalogArtifact artifact) {
            this(
                    version,
                    channel,
                    status,
                    publishedAt,
                    category,
                    tags,
                    calnolixApi,
                    requiresCubism,
                    cubismVersions,
                    platforms,
                    dependencies,
                    permissions,
                    releaseUrl,
                    sourceRevision,
                    artifact,
                    false);
        }

        /**
         * sourceRevision must be a non-null Optional, so a missing revision is Optional.empty().
         * requiresCubism and cubismVersions are not cross-checked: a release may require it with
         * an empty version list, or the reverse.
         */
        public CatalogRelease {
            version = Objects.requireNonNull(version, "version");
            channel = Objects.requireNonNull(channel, "channel");
            status = Objects.requireNonNull(status, "status");
            publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
            category = Objects.requireNonNull(category, "category");
            tags = List.copyOf(Objects.requireNonNull(tags, "tags"));
            calnolixApi = Objects.requireNonNull(calnolixApi, "calnolixApi");
            cubismVersions = List.copyOf(Objects.requireNonNull(cubismVersions, "cubismVersions"));
            platforms = List.copyOf(Objects.requireNonNull(platforms, "platforms"));
            dependencies = List.copyOf(Objects.requireNonNull(dependencies, "dependencies"));
            permissions = List.copyOf(Objects.requireNonNull(permissions, "permissions"));
            releaseUrl = Objects.requireNonNull(releaseUrl, "releaseUrl");
            sourceRevision = Objects.requireNonNull(sourceRevision, "sourceRevision");
            artifact = Objects.requireNonNull(artifact, "artifact");
        }

        /**
         * True when at least one dependency or permission is flagged. A release with no
         * dependencies and no permissions yields false.
         */
        public boolean hasTruncatedReasons() {
            return dependencies.stream().anyMatch(CatalogDependency::reasonTruncated)
                    || permissions.stream().anyMatch(CatalogPermission::reasonTruncated);
        }

        /**
         * Status is free text. A value other than both constants, for example "deprecated", makes
         * both isActive and isYanked return false.
         */
        public boolean isActive() {
            return STATUS_ACTIVE.equals(status);
        }

        public boolean isYanked() {
            return STATUS_YANKED.equals(status);
        }
    }

    public record CatalogDependency(
            String id, String version, String type, String ordering, Optional<String> reason, boolean reasonTruncated) {
        public static final String TYPE_REQUIRED = "required";
        public static final String TYPE_OPTIONAL = "optional";

        /**
         * Defaults reasonTruncated to false for callers that never shortened the reason.
         */
        public CatalogDependency(
                String id, String version, String type, String ordering, Optional<String> reason) {
            this(id, version, type, ordering, reason, false);
        }

        public CatalogDependency {
            id = Objects.requireNonNull(id, "id");
            version = Objects.requireNonNull(version, "version");
            type = Objects.requireNonNull(type, "type");
            ordering = Objects.requireNonNull(ordering, "ordering");
            reason = Objects.requireNonNull(reason, "reason");
        }

        /**
         * Only the exact string "required" counts. "optional", and any other value, returns false.
         */
        public boolean isRequired() {
            return TYPE_REQUIRED.equals(type);
        }
    }

    /**
     * Unlike CatalogDependency, the reason here is a plain non-null String rather than an
     * Optional, so a permission always carries some reason text.
     */
    public record CatalogPermission(String id, String scope, String reason, boolean reasonTruncated) {
        public CatalogPermission(String id, String scope, String reason) {
            this(id, scope, reason, false);
        }

        public CatalogPermission {
            id = Objects.requireNonNull(id, "id");
            scope = Objects.requireNonNull(scope, "scope");
            reason = Objects.requireNonNull(reason, "reason");
        }
    }

    public record CatalogArtifact(
            String mediaType,
            String fileName,
            String url,
            String sha256,
            String descriptorSha256,
            long size) {

        public static final String MEDIA_TYPE = "application/java-archive";

        /**
         * mediaType is not compared with MEDIA_TYPE, and the sha256 strings are not format-checked
         * here. Only size is range-checked.
         */
        public CatalogArtifact {
            mediaType = Objects.requireNonNull(mediaType, "mediaType");
            fileName = Objects.requireNonNull(fileName, "fileName");
            url = Objects.requireNonNull(url, "url");
            sha256 = Objects.requireNonNull(sha256, "sha256");
            descriptorSha256 = Objects.requireNonNull(descriptorSha256, "descriptorSha256");
            // A zero-byte artifact is refused together with negative sizes.
            if (size <= 0) {
                throw new IllegalArgumentException("size must be positive");
            }
        }
    }
}
