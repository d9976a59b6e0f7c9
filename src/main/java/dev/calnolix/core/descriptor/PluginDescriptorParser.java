/*
 * Turns a plugin.json descriptor into a PluginDescriptor, or into a list of SchemaValidationError
 * findings, through one shared pipeline. Each entry point creates a Findings collector labelled
 * with a source, then runs checkRoot. checkRoot validates format and schemaVersion and picks the
 * governing DescriptorSchemaTier. readFields then sweeps the tier's presence rules and calls each
 * field spec's reader with the root node, a DescriptorBuilder and the same Findings. Readers
 * record problems and keep going rather than stopping, so one pass reports every fault it can
 * reach. The parse methods throw findings.failure() if anything was recorded and otherwise build
 * the descriptor; the check methods return the collected findings.
 */
package dev.calnolix.core.descriptor;

import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.core.schema.SchemaValidationError;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Holds no instance state; the only shared state is the static mapper, so a single instance can
 * serve any number of calls.
 */
public final class PluginDescriptorParser {
    /**
     * 1,048,576 is 1024 × 1024 bytes, the 1 MiB ceiling; only the InputStream overload enforces
     * it.
     */
    public static final int MAX_DESCRIPTOR_BYTES = 1_048_576;

    /**
     * Path given to findings about the document as a whole rather than a named field, such as a
     * root that is not an object.
     */
    private static final String ROOT = "";
    /**
     * Source labels for findings and exceptions when the caller supplied bytes or a string and no
     * file name is available.
     */
    private static final String STREAM_SOURCE = "<input stream>";
    private static final String STRING_SOURCE = "<input string>";

    /**
     * Codes used from more than one place are kept as constants; codes used only once are written
     * inline at their call.
     */
    private static final String TOO_LARGE_CODE = "PLUGIN_META_TOO_LARGE";
    private static final String INVALID_JSON_CODE = "PLUGIN_META_INVALID_JSON";
    private static final String MISSING_CODE = "PLUGIN_META_MISSING";
    private static final String UNKNOWN_FIELD_CODE = "PLUGIN_META_UNKNOWN_FIELD";
    private static final String BAD_SCHEMA_VERSION_CODE = "PLUGIN_META_BAD_SCHEMA_VERSION";
    private static final String BAD_EVENT_ID_CODE = "PLUGIN_META_BAD_EVENT_ID";
    private static final String BAD_EVENT_TYPE_CODE = "PLUGIN_META_BAD_EVENT_TYPE";
    private static final String BAD_EVENT_ABI_CODE = "PLUGIN_META_BAD_EVENT_ABI";
    private static final String BAD_CONTRACT_VERSION_CODE = "PLUGIN_META_BAD_EVENT_CONTRACT_VERSION";

    /**
     * Shared message pieces, so a missing string field reads "Missing required string field:
     * category" whether the presence sweep or a reader reports it.
     */
    private static final String MISSING_REQUIRED_STRING = "Missing required string field: ";
    private static final String MISSING_REQUIRED_OBJECT = "Missing required object field: ";
    private static final String MUST_BE_ARRAY = " must be an array";

    /**
     * One mapper serves every instance and every call; this class only uses it to read JSON trees.
     */
    private static final ObjectMapper MAPPER =
            dev.calnolix.runtime.json.RuntimeJson.standard();

    /** Parses JSON from a stream, enforcing the 1 MiB descriptor limit. */
    public PluginDescriptor parse(InputStream source) throws DescriptorParseException {
        try {
            // Asking for one byte past the limit tells an oversized input apart from one of
            // exactly the limit without draining the stream: 1,048,576 bytes are accepted,
            // 1,048,577 are rejected.
            byte[] bytes = source.readNBytes(MAX_DESCRIPTOR_BYTES + 1);
            if (bytes.length > MAX_DESCRIPTOR_BYTES) {
                throw new DescriptorParseException(
                        TOO_LARGE_CODE, "plugin.json exceeds 1 MiB", STREAM_SOURCE);
            }
            return parseNode(MAPPER.readTree(bytes), STREAM_SOURCE);
        } catch (java.io.IOException exception) {
            throw new DescriptorParseException(
                    INVALID_JSON_CODE, "Failed to parse plugin.json", exception);
        }
    }

    /**
     * Applies no size limit; the whole string goes to the mapper, and syntax errors become
     * INVALID_JSON as in the stream overload.
     */
    public PluginDescriptor parse(String json) throws DescriptorParseException {
        try {
            return parseNode(MAPPER.readTree(json), STRING_SOURCE);
        } catch (java.io.IOException exception) {
            throw new DescriptorParseException(
                    INVALID_JSON_CODE, "Failed to parse plugin.json", exception);
        }
    }

    /**
     * Accepts an already parsed tree; a null or non-object root fails through checkRoot with
     * INVALID_JSON at the root path.
     */
    public PluginDescriptor parse(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            String source) throws DescriptorParseException {
        return parseNode(root, source);
    }

    /** Structural checking that collects all findings instead of throwing. */
    public List<SchemaValidationError> check(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root, String source) {
        Findings findings = new Findings(source);
        // If checkRoot resolves no tier, the field readers never run, so the returned list holds
        // only root-level findings. The builder only gives readers somewhere to write and is
        // thrown away.
        checkRoot(root, findings, Optional.empty()).ifPresent(
                tier -> readFields(root, tier, new DescriptorBuilder(), findings));
        return findings.all();
    }

    /** Structural checking against an explicit schema version. */
    public List<SchemaValidationError> check(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            String source, int version) {
        Findings findings = new Findings(source);
        // When forVersion knows the requested version, that tier governs whatever schemaVersion
        // the document declares, and a mismatch becomes a finding. When it returns empty,
        // checkRoot falls back to the declared version, exactly as the overload without a version
        // does.
        checkRoot(root, findings, DescriptorSchemaTier.forVersion(version))
                .ifPresent(tier -> readFields(root, tier, new DescriptorBuilder(), findings));
        return findings.all();
    }

    private PluginDescriptor parseNode(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            String source) throws DescriptorParseException {
        Findings findings = new Findings(source);
        Optional<DescriptorSchemaTier> tier = checkRoot(root, findings, Optional.empty());
        // Without a tier there is no field list to read against, so parsing stops with whatever
        // root findings were recorded.
        if (tier.isEmpty()) {
            throw findings.failure();
        }
        DescriptorBuilder descriptor = new DescriptorBuilder();
        readFields(root, tier.get(), descriptor, findings);
        // Findings from checkRoot, such as a wrong format, are still in the collector here, so
        // they fail the parse even when every field reader succeeds.
        if (!findings.isEmpty()) {
            throw findings.failure();
        }
        return descriptor.build();
    }

    /** Root-level gate shared by {@link #parseNode} and {@link #check}; returns the governing tier. */
    private static Optional<DescriptorSchemaTier> checkRoot(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root, Findings findings,
            Optional<DescriptorSchemaTier> expected) {
        // A null or non-object root gets one finding at the empty path and nothing else, since no
        // field lookup is possible.
        if (root == null || !root.isObject()) {
            findings.add(INVALID_JSON_CODE, "Expected a JSON object", ROOT);
            return Optional.empty();
        }
        // Presence checks run before the format value check below. A missing format therefore gets
        // only a MISSING finding, but a JSON null format gets MISSING and BAD_FORMAT. The null
        // node is non-null in Java, and asText("") gives it "".
        requireStringField(root, "format", findings);
        requireIntegerField(root, "schemaVersion", findings);
        var format = root.get("format");
        // Any non-text node is compared through asText, so a number such as 5 becomes "5" and also
        // fails this comparison.
        if (format != null && !"calnolix.plugin.meta".equals(format.asText(""))) {
            findings.add(
                    "PLUGIN_META_BAD_FORMAT",
                    "format must be calnolix.plugin.meta",
                    "format");
        }

        int declared = declaredVersion(root);
        Optional<DescriptorSchemaTier> governing;
        // Example: with an expected tier of version 4 and a document declaring 3, a
        // BAD_SCHEMA_VERSION finding is added, but tier 4 still governs and its fields are read.
        if (expected.isPresent()) {
            governing = expected;
            if (declared != expected.get().version()) {
                findings.add(
                        BAD_SCHEMA_VERSION_CODE,
                        "schemaVersion must be " + expected.get().version(),
                        "schemaVersion");
            }
        } else {
            // Without an expectation, the declared number alone selects the tier; an absent or
            // null schemaVersion is looked up as -1.
            governing = DescriptorSchemaTier.forVersion(declared);
            if (governing.isEmpty()) {
                findings.add(
                        BAD_SCHEMA_VERSION_CODE,
                        "schemaVersion must be 2-5",
                        "schemaVersion");
            }
        }
        // Unknown top-level names can only be judged against a tier's allowed set, so they go
        // unchecked when no tier resolved.
        governing.ifPresent(tier -> findings.rejectUnknownTopLevel(
                root, tier.allowedFieldNames(), UNKNOWN_FIELD_CODE));
        return governing;
    }

    private static int declaredVersion(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root) {
        var version = root.get("schemaVersion");
        // -1 marks an absent or JSON null version. Other nodes go through asInt, so a non-integral
        // value such as 3.7 yields 3. requireIntegerField still reports it, but tier lookup
        // proceeds with 3.
        return version == null || version.isNull() ? -1 : version.asInt(-1);
    }

    private static void requireStringField(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            String field,
            Findings findings) {
        var value = root.get(field);
        // A blank string such as "   " counts as missing, as does any node that is not text.
        if (value == null || value.isNull() || !value.isTextual() || value.asText().isBlank()) {
            findings.add(MISSING_CODE, MISSING_REQUIRED_STRING + field, field);
        }
    }

    private static void requireIntegerField(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            String field,
            Findings findings) {
        var value = root.get(field);
        // Only integral JSON numbers pass, so 3.0 and "3" are both reported as missing.
        if (value == null || value.isNull() || !value.isIntegralNumber()) {
            findings.add(MISSING_CODE, "Missing required integer field: " + field, field);
        }
    }

    private static void readFields(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorSchemaTier tier,
            DescriptorBuilder descriptor,
            Findings findings) {
        // Presence rules from sweptFields all run before any reader from fields runs; the two
        // loops take separate lists from the tier.
        for (DescriptorFieldSpec field : tier.sweptFields()) {
            checkPresence(root, field, findings);
        }
        for (DescriptorFieldSpec field : tier.fields()) {
            field.reader().read(root, descriptor, findings);
        }
    }

    private static void checkPresence(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorFieldSpec field,
            Findings findings) {
        var value = root.get(field.name());
        // Presence kinds other than the three handled cases fall to default and add nothing here;
        // string presence re-reads the field by name, while the other two use the value fetched
        // above.
        switch (field.presence()) {
            case REQUIRED_STRING -> requireStringField(root, field.name(), findings);
            case REQUIRED_ARRAY -> requireArrayField(value, field.name(), findings);
            case REQUIRED_OBJECT -> {
                if (value == null || value.isNull() || !value.isObject()) {
                    findings.add(MISSING_CODE, MISSING_REQUIRED_OBJECT + field.name(), field.name());
                }
            }
            default -> {
            }
        }
    }

    private static void requireArrayField(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode value,
            String field,
            Findings findings) {
        if (value == null || value.isNull() || !value.isArray()) {
            findings.add(MISSING_CODE, field + MUST_BE_ARRAY, field);
        }
    }

    static void readId(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        // text() yields "" for an absent id and asText for any other node, and that value is
        // stored unconditionally.
        String id = text(root, "id");
        descriptor.id(id);
        // The pattern check runs only for text ids, so a missing or non-text id adds no BAD_ID
        // finding in this reader.
        if (root.has("id") && root.get("id").isTextual()
                && !DescriptorPredicates.isValidPluginId(id)) {
            findings.add("PLUGIN_META_BAD_ID",
                    "Plugin ID must be a reverse-domain string", "id");
        }
    }

    static void readName(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        // Stores the name text without any check of its own.
        descriptor.name(text(root, "name"));
    }

    static void readVersion(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        String version = text(root, "version");
        descriptor.version(version);
        // As with id, only a text version is checked against MAJOR.MINOR.PATCH; the stored value
        // is whatever text() returned.
        if (root.has("version") && root.get("version").isTextual()
                && !DescriptorPredicates.isValidVersion(version)) {
            findings.add("PLUGIN_META_BAD_VERSION",
                    "Plugin version must be MAJOR.MINOR.PATCH", "version");
        }
    }

    static void readDescription(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        descriptor.description(text(root, "description"));
    }

    static void readEntrypoints(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var values = root.get("entrypoints");
        // An absent or non-array value is not reported here and leaves the builder's entrypoints
        // unset.
        if (values == null || !values.isArray()) {
            return;
        }
        // Every element is stored through asText, valid or not, so the stored list keeps one entry
        // per JSON element.
        List<String> entrypoints = texts(values);
        descriptor.entrypoints(entrypoints);
        // An empty array gets a single finding and skips the element loop entirely.
        if (values.isEmpty()) {
            findings.add("PLUGIN_META_MISSING_ENTRYPOINT",
                    "entrypoints must contain at least one Java class", "entrypoints");
            return;
        }
        // Validity and duplication are exclusive per element: only valid names enter the set. For
        // ["a.B","a.B"] the second gets DUPLICATE_ENTRYPOINT at entrypoints[1], and an invalid
        // name is never also reported as a duplicate.
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < values.size(); index++) {
            var value = values.get(index);
            String path = "entrypoints[" + index + "]";
            if (!value.isTextual()
                    || !DescriptorPredicates.isJavaBinaryName(value.textValue())) {
                findings.add("PLUGIN_META_BAD_ENTRYPOINT",
                        "Entrypoint must be a Java binary name", path);
            } else if (!seen.add(value.textValue())) {
                findings.add("PLUGIN_META_DUPLICATE_ENTRYPOINT",
                        "Entrypoints must be unique", path);
            }
        }
    }

    static void readCalnolixApi(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        String calnolixApi = text(root, "calnolixApi");
        descriptor.calnolixApi(calnolixApi);
        // Only a text value is range-checked; versionRangeFailure supplies the reason, which is
        // appended to the message.
        if (root.has("calnolixApi") && root.get("calnolixApi").isTextual()) {
            DescriptorPredicates.versionRangeFailure(calnolixApi).ifPresent(
                    failure -> findings.add("PLUGIN_META_BAD_VERSION_RANGE",
                            "calnolixApi is not a valid version range: " + failure,
                            "calnolixApi"));
        }
    }

    static void readAuthors(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var authors = root.get("authors");
        if (authors == null || !authors.isArray()) {
            return;
        }
        List<PluginDescriptor.Author> declared = new java.util.ArrayList<>();
        descriptor.authors(declared);
        // An empty array is reported, but the loop still runs with zero iterations and nothing
        // further is added.
        if (authors.isEmpty()) {
            findings.add("PLUGIN_META_MISSING_AUTHOR",
                    "authors must not be empty", "authors");
        }
        for (int index = 0; index < authors.size(); index++) {
            var author = authors.get(index);
            String base = "authors[" + index + "]";
            // Non-object entries are reported and skipped, so indexes in the stored author list
            // can differ from the indexes in finding paths.
            if (!author.isObject()) {
                findings.add("PLUGIN_META_BAD_AUTHOR",
                        "Author must be an object", base);
                continue;
            }
            // Unknown keys inside each author object are reported at that author's indexed path.
            findings.rejectUnknown(
                    author,
                    DescriptorSchemaTier.ALLOWED_AUTHOR_FIELDS,
                    "PLUGIN_META_UNKNOWN_AUTHOR_FIELD",
                    base);
            var name = author.get("name");
            if (name == null || !name.isTextual() || name.asText().isBlank()) {
                findings.add("PLUGIN_META_BAD_AUTHOR",
                        "Author name is required", base + ".name");
            }
            // email is optional. When absent it gives no finding and an empty contact; when
            // present but non-text or blank it gives a finding and still an empty contact.
            var email = author.get("email");
            if (email != null
                    && (!email.isTextual() || email.asText().isBlank())) {
                findings.add("PLUGIN_META_BAD_AUTHOR",
                        "Author email must be non-empty text", base + ".email");
            }
            java.util.Optional<String> contact =
                    email != null && email.isTextual() && !email.asText().isBlank()
                    ? java.util.Optional.of(email.asText())
                    : java.util.Optional.empty();
            // Every object entry is appended even when it has findings, using an empty name when
            // name is missing or not text.
            declared.add(new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreAuthor(
                    name != null && name.isTextual() ? name.asText() : "", contact));
        }
    }

    static void readLicense(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        // Stores the license text without any check of its own.
        descriptor.license(text(root, "license"));
    }

    static void readWebsite(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        // A missing or non-text website is ignored here. website is set only when websiteFailure
        // finds nothing, so an invalid URL leaves it unset and records the failure text as the
        // message.
        if (!root.has("website") || !root.get("website").isTextual()) {
            return;
        }
        String website = root.get("website").textValue();
        DescriptorPredicates.websiteFailure(website).ifPresentOrElse(
                failure -> findings.add("PLUGIN_META_BAD_WEBSITE", failure, "website"),
                () -> descriptor.website(java.util.Optional.of(website)));
    }

    static void readResources(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var roots = root.get("resources");
        if (roots == null || !roots.isArray()) {
            return;
        }
        // Like entrypoints, every element is stored via asText; unlike entrypoints, an empty array
        // is accepted without a finding.
        descriptor.resources(texts(roots));
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < roots.size(); index++) {
            var value = roots.get(index);
            String path = "resources[" + index + "]";
            if (!value.isTextual()
                    || !DescriptorPredicates.isResourceRoot(value.textValue())) {
                findings.add("PLUGIN_META_BAD_RESOURCE_ROOT",
                        "Resource root must be a normalized relative prefix ending in '/'", path);
            } else if (!seen.add(value.textValue())) {
                findings.add("PLUGIN_META_DUPLICATE_RESOURCE_ROOT",
                        "Resource roots must be unique", path);
            }
        }
    }

    static void readI18n(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var i18n = root.get("i18n");
        // An absent or non-object i18n is not reported here and leaves the builder's i18n unset.
        if (i18n == null || !i18n.isObject()) {
            return;
        }
        findings.rejectUnknown(
                i18n,
                DescriptorSchemaTier.ALLOWED_I18N_FIELDS,
                "PLUGIN_META_UNKNOWN_I18N_FIELD",
                "i18n");
        var baseName = i18n.get("baseName");
        // A missing, non-text or non-normalized baseName is reported, and the stored record then
        // uses "" for a missing or non-text one.
        if (baseName == null
                || !baseName.isTextual()
                || !DescriptorPredicates.isResourceBaseName(baseName.asText())) {
            findings.add("PLUGIN_META_BAD_I18N_BASE",
                    "i18n.baseName must be a normalized resource base name", "i18n.baseName");
        }
        var locales = i18n.get("locales");
        List<String> catalogs =
                locales != null && locales.isArray() ? texts(locales) : List.of();
        // The i18n record is stored before locales are checked. A non-array locales still yields
        // an i18n value with an empty catalog list, alongside the finding below.
        descriptor.i18n(new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreI18n(
                baseName != null && baseName.isTextual() ? baseName.asText() : "", catalogs));
        if (locales == null || !locales.isArray()) {
            findings.add("PLUGIN_META_BAD_I18N_LOCALES",
                    "i18n.locales must be an array", "i18n.locales");
            return;
        }
        // Same exclusive scheme as entrypoints: an invalid locale is never also counted as a
        // duplicate.
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < locales.size(); index++) {
            var value = locales.get(index);
            String path = "i18n.locales[" + index + "]";
            if (!value.isTextual()
                    || !DescriptorPredicates.isLocaleId(value.textValue())) {
                findings.add("PLUGIN_META_BAD_I18N_LOCALE",
                        "Invalid locale catalog ID", path);
            } else if (!seen.add(value.textValue())) {
                findings.add("PLUGIN_META_DUPLICATE_I18N_LOCALE",
                        "Locale catalog IDs must be unique", path);
            }
        }
    }

    static void readEnvironment(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var environment = root.get("environment");
        // An absent environment means no Cubism requirement and ui "none"; a present non-object
        // gets the same values plus a finding.
        if (environment == null) {
            descriptor.environment(
                    new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreEnvironment(
                            false, "none"));
            return;
        }
        if (!environment.isObject()) {
            findings.add("PLUGIN_META_BAD_ENVIRONMENT",
                    "environment must be an object", "environment");
            descriptor.environment(
                    new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreEnvironment(
                            false, "none"));
            return;
        }
        // Unknown keys are reported, but the known ones are still read.
        findings.rejectUnknown(
                environment,
                DescriptorSchemaTier.ALLOWED_ENVIRONMENT_FIELDS,
                "PLUGIN_META_UNKNOWN_ENVIRONMENT_FIELD",
                "environment");
        var requiresCubism = environment.get("requiresCubism");
        if (requiresCubism != null && !requiresCubism.isBoolean()) {
            findings.add("PLUGIN_META_BAD_ENVIRONMENT",
                    "environment.requiresCubism must be boolean", "environment.requiresCubism");
        }
        var ui = environment.get("ui");
        // ui is optional; when present it must be text from ALLOWED_ENV_UI, and the message lists
        // that set.
        if (ui != null && (!ui.isTextual()
                || !DescriptorPredicates.ALLOWED_ENV_UI.contains(ui.asText()))) {
            findings.add("PLUGIN_META_BAD_ENVIRONMENT_UI",
                    "environment.ui must be one of " + DescriptorPredicates.ALLOWED_ENV_UI,
                    "environment.ui");
        }
        // Values are stored even after a finding: a non-boolean requiresCubism goes through
        // asBoolean, and a non-text ui through asText, so {"ui": 3} stores "3".
        descriptor.environment(
                new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreEnvironment(
                        requiresCubism != null && requiresCubism.asBoolean(),
                        ui != null ? ui.asText() : "none"));
    }

    static void readLifecycle(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var lifecycle = root.get("lifecycle");
        // Absent lifecycle means hot reload is off; a non-object lifecycle is reported and also
        // leaves it off.
        if (lifecycle == null) {
            descriptor.hotReload(false);
            return;
        }
        if (!lifecycle.isObject()) {
            findings.add("PLUGIN_META_BAD_LIFECYCLE",
                    "lifecycle must be an object", "lifecycle");
            descriptor.hotReload(false);
            return;
        }
        findings.rejectUnknown(
                lifecycle,
                DescriptorSchemaTier.ALLOWED_LIFECYCLE_FIELDS,
                "PLUGIN_META_UNKNOWN_LIFECYCLE_FIELD",
                "lifecycle");
        var hotReload = lifecycle.get("hotReload");
        if (hotReload != null && !hotReload.isBoolean()) {
            findings.add("PLUGIN_META_BAD_LIFECYCLE",
                    "lifecycle.hotReload must be boolean", "lifecycle.hotReload");
        }
        // An absent hotReload means false; a non-boolean is reported above and still converted
        // through asBoolean here.
        descriptor.hotReload(hotReload != null && hotReload.asBoolean());
    }

    static void readDependencies(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var dependencies = root.get("dependencies");
        // A JSON null is treated like an absent field here. For capabilities, tags and the event
        // arrays, a null instead reaches the isArray check and is reported.
        if (dependencies == null || dependencies.isNull()) {
            return;
        }
        if (!dependencies.isArray()) {
            findings.add("PLUGIN_META_BAD_DEPENDENCIES",
                    "dependencies must be an array", "dependencies");
            return;
        }
        List<PluginDescriptor.DependencyRef> declared = new java.util.ArrayList<>();
        descriptor.dependencies(declared);
        // Each element is handled by readDependency with its index, so findings carry paths such
        // as dependencies[2].version.
        for (int index = 0; index < dependencies.size(); index++) {
            readDependency(dependencies.get(index), index, declared, findings);
        }
    }

    static void readDependency(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode dependency,
            int index,
            List<PluginDescriptor.DependencyRef> declared,
            Findings findings) {
        String base = "dependencies[" + index + "]";
        // Non-object entries are reported and not appended to the declared list.
        if (!dependency.isObject()) {
            findings.add("DEPENDENCY_INVALID", "Dependency must be an object", base);
            return;
        }
        findings.rejectUnknown(
                dependency,
                DescriptorSchemaTier.ALLOWED_DEPENDENCY_FIELDS,
                "DEPENDENCY_UNKNOWN_FIELD",
                base);
        var id = dependency.get("id");
        if (id == null || !id.isTextual() || !DescriptorPredicates.isValidPluginId(id.asText())) {
            findings.add("DEPENDENCY_BAD_ID",
                    "Dependency id must be a reverse-domain string", base + ".id");
        }
        var version = dependency.get("version");
        // A blank version is reported as missing and the range check is skipped, so one dependency
        // never gets both findings.
        if (version == null || !version.isTextual() || version.asText().isBlank()) {
            findings.add("DEPENDENCY_MISSING_VERSION",
                    "Dependency version is required", base + ".version");
        } else {
            DescriptorPredicates.versionRangeFailure(version.asText()).ifPresent(failure ->
                    findings.add("DEPENDENCY_BAD_VERSION_RANGE", failure, base + ".version"));
        }
        var type = dependency.get("type");
        // type and ordering are optional, but when present each must be text from its allowed set.
        if (type != null && (!type.isTextual()
                || !DescriptorPredicates.ALLOWED_DEPENDENCY_TYPES.contains(type.asText()))) {
            findings.add("DEPENDENCY_BAD_TYPE",
                    "type must be required or optional", base + ".type");
        }
        var ordering = dependency.get("ordering");
        if (ordering != null && (!ordering.isTextual()
                || !DescriptorPredicates.ALLOWED_DEPENDENCY_ORDERINGS.contains(ordering.asText()))) {
            findings.add("DEPENDENCY_BAD_ORDERING",
                    "ordering must be none, before, or after", base + ".ordering");
        }
        // Every object dependency is appended whatever its findings. An unusable id or version
        // becomes "". type becomes "required" and ordering "none" when missing or not text. A text
        // value outside the allowed set is stored as written. reason is read through asText from
        // any node kind.
        declared.add(new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreDependencyRef(
                id != null && id.isTextual() ? id.asText() : "",
                type != null && type.isTextual() ? type.asText("required") : "required",
                version != null && version.isTextual() ? version.asText() : "",
                ordering != null && ordering.isTextual() ? ordering.asText("none") : "none",
                dependency.has("reason") ? java.util.Optional.of(dependency.get("reason").asText())
                        : java.util.Optional.empty()));
    }

    static void readPermissions(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var permissions = root.get("permissions");
        if (permissions == null || permissions.isNull()) {
            return;
        }
        if (!permissions.isArray()) {
            findings.add("PLUGIN_META_BAD_PERMISSIONS",
                    "permissions must be an array", "permissions");
            return;
        }
        List<PluginDescriptor.PermissionRef> declared = new java.util.ArrayList<>();
        descriptor.permissions(declared);
        // forEach passes no index, which is why readPermission's findings use the unindexed path
        // permissions[].
        permissions.forEach(permission -> readPermission(permission, declared, findings));
    }

    static void readPermission(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode permission,
            List<PluginDescriptor.PermissionRef> declared,
            Findings findings) {
        // Non-object entries are reported under permissions[] and dropped.
        if (!permission.isObject()) {
            findings.add("PERMISSION_INVALID", "Permission must be an object", "permissions[]");
            return;
        }
        findings.rejectUnknown(
                permission,
                DescriptorSchemaTier.ALLOWED_PERMISSION_FIELDS,
                "PERMISSION_UNKNOWN_FIELD",
                "permissions[]");
        var id = permission.get("id");
        // The remaining checks and the append all need a usable id, so a permission without one is
        // reported and dropped, and its reason and scope are never examined.
        if (id == null || !id.isTextual() || id.asText().isBlank()) {
            findings.add("PERMISSION_MISSING_ID",
                    "Permission id is required", "permissions[].id");
        } else {
            // An id outside KNOWN_PERMISSION_IDS is reported but the permission is still appended.
            if (!DescriptorPredicates.KNOWN_PERMISSION_IDS.contains(id.asText())) {
                findings.add("PERMISSION_UNKNOWN_ID",
                        "Unknown permission id: " + id.asText(), "permissions[].id");
            }
            var reason = permission.get("reason");
            if (reason == null || !reason.isTextual() || reason.asText().isBlank()) {
                findings.add("PERMISSION_REASON_MISSING",
                        "Permission reason is required", "permissions[].reason");
            }
            var scope = permission.get("scope");
            if (scope != null && (!scope.isTextual()
                    || !DescriptorPredicates.ALLOWED_PERMISSION_SCOPES.contains(scope.asText()))) {
                findings.add("PERMISSION_BAD_SCOPE",
                        "scope must be application or user", "permissions[].scope");
            }
            // scope is "application" when missing or not text; a text scope outside the allowed
            // set is reported and still stored as written. reason is empty unless it is text.
            declared.add(new dev.calnolix.core.descriptor.CorePluginDescriptor.CorePermissionRef(
                    id.asText(),
                    scope != null && scope.isTextual() ? scope.asText("application") : "application",
                    reason != null && reason.isTextual()
                            ? java.util.Optional.of(reason.asText())
                            : java.util.Optional.empty()));
        }
    }

    static void readCapabilities(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var capabilities = root.get("capabilities");
        // Only a Java null means absent; a JSON null is not an array and gets BAD_CAPABILITIES.
        if (capabilities == null) {
            return;
        }
        if (!capabilities.isArray()) {
            findings.add("PLUGIN_META_BAD_CAPABILITIES",
                    "capabilities must be an array", "capabilities");
            return;
        }
        List<String> declared = texts(capabilities);
        // The builder receives canonicalize's result, while the uniqueness check below runs on the
        // raw declared strings.
        descriptor.capabilities(CapabilityAliases.canonicalize(declared));
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < capabilities.size(); index++) {
            var value = capabilities.get(index);
            // One code and message cover non-text, blank and repeated entries. Only non-blank text
            // values reach the seen set, so a bad entry is never also reported as a repeat.
            if (!value.isTextual()
                    || value.asText().isBlank()
                    || !seen.add(value.asText())) {
                findings.add("PLUGIN_META_BAD_CAPABILITIES",
                        "capabilities must contain unique non-empty strings",
                        "capabilities[" + index + "]");
            }
        }
    }

    static void readCategory(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var category = root.get("category");
        // An absent or null category is reported as missing by this reader itself. Category is set
        // on the builder only when it passes the kebab-token check.
        if (category == null || category.isNull()) {
            findings.add(MISSING_CODE, MISSING_REQUIRED_STRING + "category", "category");
        } else if (!category.isTextual()
                || !DescriptorPredicates.isKebabToken(category.asText())) {
            findings.add("PLUGIN_META_BAD_CATEGORY",
                    "category must be a lowercase kebab-case token of 2-32 characters",
                    "category");
        } else {
            descriptor.category(java.util.Optional.of(category.asText()));
        }
    }

    static void readTags(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var tags = root.get("tags");
        if (tags == null) {
            return;
        }
        if (!tags.isArray()) {
            // A non-array tags value, including JSON null, is reported and leaves the builder's
            // tags unset.
            findings.add("PLUGIN_META_BAD_TAGS", "tags" + MUST_BE_ARRAY, "tags");
            return;
        }
        descriptor.tags(texts(tags));
        // The count limit and the per-element checks are independent: 13 valid, distinct tags
        // produce one count finding and no element findings.
        if (tags.size() > 12) {
            findings.add("PLUGIN_META_BAD_TAGS",
                    "tags must contain at most 12 values", "tags");
        }
        // Same exclusive scheme as entrypoints, but every tag finding shares the single BAD_TAGS
        // code and differs only in message and path.
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < tags.size(); index++) {
            var value = tags.get(index);
            String path = "tags[" + index + "]";
            if (!value.isTextual()
                    || !DescriptorPredicates.isKebabToken(value.textValue())) {
                findings.add("PLUGIN_META_BAD_TAGS",
                        "tags must contain lowercase kebab-case tokens of 2-32 characters",
                        path);
            } else if (!seen.add(value.textValue())) {
                findings.add("PLUGIN_META_BAD_TAGS",
                        "Tags must be unique", path);
            }
        }
    }

    static void readEventExports(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var exports = root.get("eventExports");
        if (exports == null) {
            return;
        }
        if (!exports.isArray()) {
            findings.add("PLUGIN_META_BAD_EVENT_EXPORTS", "eventExports" + MUST_BE_ARRAY, "eventExports");
            return;
        }
        List<PluginDescriptor.EventExport> declared = new java.util.ArrayList<>();
        descriptor.eventExports(declared);
        // Export ids and event types are deduplicated separately, so two exports may not share
        // either one.
        Set<String> ids = new HashSet<>();
        Set<String> types = new HashSet<>();
        for (int index = 0; index < exports.size(); index++) {
            var export = exports.get(index);
            String base = "eventExports[" + index + "]";
            if (!export.isObject()) {
                findings.add("PLUGIN_META_BAD_EVENT_EXPORT", "Event export must be an object", base);
                continue;
            }
            findings.rejectUnknown(
                    export,
                    DescriptorSchemaTier.ALLOWED_EVENT_EXPORT_FIELDS,
                    "PLUGIN_META_UNKNOWN_EVENT_EXPORT_FIELD",
                    base);
            // The helpers return null for invalid values. This keeps them out of the duplicate
            // sets, so a bad id is reported once and not again as a duplicate.
            String id = readEventId(export, "id", base, findings);
            readContractVersion(export, "contractVersion", base, findings);
            String type = readEventType(export, "eventType", base, findings);
            if (id != null && !ids.add(id)) {
                findings.add("PLUGIN_META_DUPLICATE_EVENT_EXPORT", "Event export ids must be unique", base + ".id");
            }
            if (type != null && !types.add(type)) {
                findings.add("PLUGIN_META_DUPLICATE_EVENT_TYPE", "Event export types must be unique",
                        base + ".eventType");
            }
            // Stored values mix two rules: id and type are empty when invalid, while
            // contractVersion is the raw text from text() even when it failed validation.
            declared.add(new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreEventExport(
                    orEmpty(id), orEmpty(text(export, "contractVersion")), orEmpty(type)));
        }
    }

    static void readEventImports(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var imports = root.get("eventImports");
        if (imports == null) {
            return;
        }
        if (!imports.isArray()) {
            findings.add("PLUGIN_META_BAD_EVENT_IMPORTS", "eventImports" + MUST_BE_ARRAY, "eventImports");
            return;
        }
        List<PluginDescriptor.EventImport> declared = new java.util.ArrayList<>();
        descriptor.eventImports(declared);
        // Uniqueness is tracked per provider and event id pair, not per event id alone.
        Set<String> routes = new HashSet<>();
        for (int index = 0; index < imports.size(); index++) {
            var imported = imports.get(index);
            String base = "eventImports[" + index + "]";
            if (!imported.isObject()) {
                findings.add("PLUGIN_META_BAD_EVENT_IMPORT", "Event import must be an object", base);
                continue;
            }
            findings.rejectUnknown(
                    imported,
                    DescriptorSchemaTier.ALLOWED_EVENT_IMPORT_FIELDS,
                    "PLUGIN_META_UNKNOWN_EVENT_IMPORT_FIELD",
                    base);
            var provider = imported.get("provider");
            // providerId is null when the provider is missing, not text or not a valid plugin id,
            // which both triggers the finding and keeps the import out of route deduplication.
            String providerId = provider == null || !provider.isTextual()
                    || !DescriptorPredicates.isValidPluginId(provider.asText())
                    ? null : provider.asText();
            if (providerId == null) {
                findings.add("PLUGIN_META_BAD_EVENT_PROVIDER",
                        "provider must be a reverse-domain plugin id", base + ".provider");
            }
            String eventId = readEventId(imported, "eventId", base, findings);
            // Imports take a version range for contractVersion, whereas exports require an exact
            // MAJOR.MINOR.PATCH.
            readContractVersionRange(imported, "contractVersion", base, findings);
            // eventType is validated here, but the stored value below is the raw text, so an
            // invalid type is kept as written.
            readEventType(imported, "eventType", base, findings);
            var required = imported.get("required");
            if (required != null && !required.isBoolean()) {
                findings.add("PLUGIN_META_BAD_EVENT_IMPORT", "required must be boolean", base + ".required");
            }
            // The key joins provider and event id with a NUL character, so pairs that concatenate
            // to the same text stay distinct as long as neither part contains NUL.
            if (providerId != null && eventId != null && !routes.add(providerId + '\0' + eventId)) {
                findings.add("PLUGIN_META_DUPLICATE_EVENT_IMPORT", "Event import routes must be unique", base);
            }
            // required is true when absent; a non-boolean is reported above and still converted
            // through asBoolean.
            declared.add(new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreEventImport(
                    orEmpty(providerId), orEmpty(eventId), orEmpty(text(imported, "contractVersion")),
                    orEmpty(text(imported, "eventType")), required == null || required.asBoolean()));
        }
    }

    static void readEventContracts(dev.calnolix.agent.shaded.jackson.databind.JsonNode root,
            DescriptorBuilder descriptor, Findings findings) {
        var contracts = root.get("eventContracts");
        if (contracts == null) {
            return;
        }
        if (!contracts.isArray()) {
            findings.add("PLUGIN_META_BAD_EVENT_CONTRACTS", "eventContracts" + MUST_BE_ARRAY, "eventContracts");
            return;
        }
        List<PluginDescriptor.EventContract> declared = new java.util.ArrayList<>();
        descriptor.eventContracts(declared);
        // Ids and artifact paths are deduplicated independently and share one code, told apart by
        // message and path.
        Set<String> ids = new HashSet<>();
        Set<String> artifacts = new HashSet<>();
        for (int index = 0; index < contracts.size(); index++) {
            var contract = contracts.get(index);
            String base = "eventContracts[" + index + "]";
            if (!contract.isObject()) {
                findings.add("PLUGIN_META_BAD_EVENT_CONTRACT", "Event contract must be an object", base);
                continue;
            }
            findings.rejectUnknown(
                    contract,
                    DescriptorSchemaTier.ALLOWED_EVENT_CONTRACT_FIELDS,
                    "PLUGIN_META_UNKNOWN_EVENT_CONTRACT_FIELD",
                    base);
            String id = readEventId(contract, "id", base, findings);
            readContractVersion(contract, "version", base, findings);
            var artifact = contract.get("artifact");
            // artifactPath is null when the artifact is missing, not text or fails
            // isContractArtifact, and a null path is never entered in the duplicate set.
            String artifactPath = artifact == null || !artifact.isTextual()
                    || !DescriptorPredicates.isContractArtifact(artifact.asText())
                    ? null : artifact.asText();
            if (artifactPath == null) {
                findings.add("PLUGIN_META_BAD_EVENT_CONTRACT_ARTIFACT",
                        "artifact must be a JAR entry under META-INF/calnolix/contracts/",
                        base + ".artifact");
            }
            // The digest is only validated here; the stored value is the raw text, so an invalid
            // digest is kept as written.
            readSha256(contract, "sha256", base, findings);
            if (id != null && !ids.add(id)) {
                findings.add("PLUGIN_META_DUPLICATE_EVENT_CONTRACT", "Event contract ids must be unique",
                        base + ".id");
            }
            if (artifactPath != null && !artifacts.add(artifactPath)) {
                findings.add("PLUGIN_META_DUPLICATE_EVENT_CONTRACT",
                        "Event contract artifact paths must be unique", base + ".artifact");
            }
            // id and artifact are empty when invalid; version and sha256 are the raw text even
            // when their checks failed.
            declared.add(
                    new dev.calnolix.core.descriptor.CorePluginDescriptor.CoreEventContract(
                            orEmpty(id), orEmpty(text(contract, "version")),
                            orEmpty(artifactPath), orEmpty(text(contract, "sha256"))));
        }
    }

    /**
     * Returns the value when it is text that passes isEventId. Otherwise it records a finding at
     * base.field, such as eventImports[1].eventId, and returns null so callers skip duplicate
     * tracking.
     */
    static String readEventId(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode node, String field,
            String base, Findings findings) {
        var value = node.get(field);
        if (value != null && value.isTextual()
                && DescriptorPredicates.isEventId(value.asText())) {
            return value.asText();
        }
        findings.add(BAD_EVENT_ID_CODE, field + " must be a stable lowercase event id",
                base + "." + field);
        return null;
    }

    /**
     * Same contract as readEventId, with isJavaBinaryName as the test; callers that only need
     * validation ignore the result.
     */
    static String readEventType(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode node, String field,
            String base, Findings findings) {
        var value = node.get(field);
        if (value != null && value.isTextual()
                && DescriptorPredicates.isJavaBinaryName(value.asText())) {
            return value.asText();
        }
        findings.add(BAD_EVENT_TYPE_CODE, field + " must be a Java binary name",
                base + "." + field);
        return null;
    }

    /**
     * Validates only; callers read the stored text separately through text(), so this check never
     * changes what is stored.
     */
    static void readContractVersion(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode node, String field,
            String base, Findings findings) {
        var value = node.get(field);
        if (value == null || !value.isTextual()
                || !DescriptorPredicates.isValidVersion(value.asText())) {
            findings.add(BAD_CONTRACT_VERSION_CODE, field + " must be MAJOR.MINOR.PATCH",
                    base + "." + field);
        }
    }

    /**
     * A missing or non-text value and a malformed range share one code. The message is either the
     * fixed text or the reason from versionRangeFailure.
     */
    static void readContractVersionRange(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode node, String field,
            String base, Findings findings) {
        var value = node.get(field);
        if (value == null || !value.isTextual()) {
            findings.add(BAD_CONTRACT_VERSION_CODE, field + " must be a version range",
                    base + "." + field);
            return;
        }
        DescriptorPredicates.versionRangeFailure(value.asText()).ifPresent(
                failure -> findings.add(BAD_CONTRACT_VERSION_CODE, failure,
                        base + "." + field));
    }

    /**
     * Reports under BAD_EVENT_ABI; there is no return value, and callers take the text through
     * text().
     */
    static void readSha256(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode node, String field,
            String base, Findings findings) {
        var value = node.get(field);
        if (value == null || !value.isTextual()
                || !DescriptorPredicates.isSha256(value.asText())) {
            findings.add(BAD_EVENT_ABI_CODE,
                    field + " must be a lowercase SHA-256 digest", base + "." + field);
        }
    }

    private static String text(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode root, String field) {
        // Gives "" for an absent field and otherwise asText with an empty default. A JSON null
        // also gives "", while a number becomes its decimal text, so 42 gives "42".
        return root.has(field) ? root.get(field).asText("") : "";
    }

    private static List<String> texts(
            dev.calnolix.agent.shaded.jackson.databind.JsonNode values) {
        List<String> result = new java.util.ArrayList<>();
        // Converts every element with asText instead of skipping non-text ones, so the list stays
        // aligned one-to-one with the JSON array and its indexes match those in the findings'
        // paths.
        values.forEach(value -> result.add(value.asText()));
        return result;
    }

    private static String orEmpty(String value) {
        // Turns the null that the validation helpers return for invalid values into "" for the
        // stored records.
        return value == null ? "" : value;
    }
}
