/*
 * Defines the closed top-level field contract for each descriptor schema version from 2 through 5,
 * plus the closed field sets for nested objects, which every version shares. Each tier is built
 * from an ordered list of field specs. From that list it derives two things: the allowed top-level
 * names, which are "format", "schemaVersion" and every spec name, and the subset of specs whose
 * swept() flag is set. The lists build on each other: version 3 is version 2 plus category and
 * tags, version 4 adds the event exports and imports, and version 5 adds eventContracts.
 * forVersion maps a version number to one of four shared, immutable instances.
 */
package dev.calnolix.core.descriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * One version-specific descriptor contract — the closed, ordered field list a
 * schema-version tier accepts.
 *
 * <p>Each tier owns its complete field set: the allowed top-level field names and
 * the ordered field specs the parser sweeps. The closed sets for the object-shaped
 * fields are shared by all tiers. Each later tier's list is the previous tier's
 * list plus its additions.
 */
final class DescriptorSchemaTier {

  /**
   * The constructor adds these two names to every tier's allowed set before any spec name, so they
   * are accepted at every version without a spec of their own.
   */
  static final String SCHEMA_VERSION_FIELD = "schemaVersion";
  static final String FORMAT_FIELD = "format";
  static final String FORMAT = "calnolix.plugin.meta";
  /**
   * These bounds match the versions forVersion accepts; a new tier needs these constants, a new
   * field list, a new instance and a new switch case to stay consistent.
   */
  static final int OLDEST_VERSION = 2;
  static final int NEWEST_VERSION = 5;

  /**
   * These are closed sets for the object-shaped fields, shared by all tiers and unmodifiable
   * because they come from Set.of.
   */
  static final Set<String> ALLOWED_AUTHOR_FIELDS = Set.of("name", "email");
  static final Set<String> ALLOWED_LIFECYCLE_FIELDS = Set.of("hotReload");
  static final Set<String> ALLOWED_I18N_FIELDS = Set.of("baseName", "locales");
  static final Set<String> ALLOWED_ENVIRONMENT_FIELDS = Set.of("requiresCubism", "ui");
  static final Set<String> ALLOWED_DEPENDENCY_FIELDS =
      Set.of("id", "version", "type", "ordering", "reason");
  static final Set<String> ALLOWED_PERMISSION_FIELDS = Set.of("id", "scope", "reason");
  static final Set<String> ALLOWED_EVENT_EXPORT_FIELDS =
      Set.of("id", "contractVersion", "eventType", "abiSha256");
  static final Set<String> ALLOWED_EVENT_IMPORT_FIELDS =
      Set.of("provider", "eventId", "contractVersion", "eventType", "abiSha256", "required");
  static final Set<String> ALLOWED_EVENT_CONTRACT_FIELDS = Set.of("id", "version", "artifact", "sha256");

  /**
   * Each spec pairs a field name with the version that introduced it, a presence rule and the
   * PluginDescriptorParser method that reads it. List order is the order kept in fields() and
   * sweptFields(); this list holds 16 specs.
   */
  private static final List<DescriptorFieldSpec> V2_FIELDS = List.of(
      new DescriptorFieldSpec("id", 2, DescriptorFieldSpec.Presence.REQUIRED_STRING, PluginDescriptorParser::readId),
      new DescriptorFieldSpec("name", 2, DescriptorFieldSpec.Presence.REQUIRED_STRING, PluginDescriptorParser::readName),
      new DescriptorFieldSpec(
          "version", 2, DescriptorFieldSpec.Presence.REQUIRED_STRING, PluginDescriptorParser::readVersion),
      new DescriptorFieldSpec(
          "description", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readDescription),
      new DescriptorFieldSpec(
          "entrypoints", 2, DescriptorFieldSpec.Presence.REQUIRED_ARRAY, PluginDescriptorParser::readEntrypoints),
      new DescriptorFieldSpec(
          "calnolixApi", 2, DescriptorFieldSpec.Presence.REQUIRED_STRING, PluginDescriptorParser::readCalnolixApi),
      new DescriptorFieldSpec(
          "authors", 2, DescriptorFieldSpec.Presence.REQUIRED_ARRAY, PluginDescriptorParser::readAuthors),
      new DescriptorFieldSpec("license", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readLicense),
      new DescriptorFieldSpec("website", 2, DescriptorFieldSpec.Presence.REQUIRED_STRING, PluginDescriptorParser::readWebsite),
      new DescriptorFieldSpec(
          "resources", 2, DescriptorFieldSpec.Presence.REQUIRED_ARRAY, PluginDescriptorParser::readResources),
      new DescriptorFieldSpec("i18n", 2, DescriptorFieldSpec.Presence.REQUIRED_OBJECT, PluginDescriptorParser::readI18n),
      new DescriptorFieldSpec(
          "dependencies", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readDependencies),
      new DescriptorFieldSpec(
          "permissions", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readPermissions),
      new DescriptorFieldSpec(
          "capabilities", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readCapabilities),
      new DescriptorFieldSpec(
          "environment", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readEnvironment),
      new DescriptorFieldSpec(
          "lifecycle", 2, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readLifecycle));

  /**
   * The V2 specs come first and category and tags follow lifecycle, giving 18 specs; V4 brings
   * this to 20 and V5 to 21.
   */
  private static final List<DescriptorFieldSpec> V3_FIELDS = append(
      V2_FIELDS,
      List.of(
          new DescriptorFieldSpec(
              "category", 3, DescriptorFieldSpec.Presence.REQUIRED_INLINE, PluginDescriptorParser::readCategory),
          new DescriptorFieldSpec("tags", 3, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readTags)));

  private static final List<DescriptorFieldSpec> V4_FIELDS = append(
      V3_FIELDS,
      List.of(
          new DescriptorFieldSpec(
              "eventExports", 4, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readEventExports),
          new DescriptorFieldSpec(
              "eventImports", 4, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readEventImports)));

  /**
   * With 21 distinct names plus the two fixed fields, the version 5 tier allows 23 top-level
   * names.
   */
  private static final List<DescriptorFieldSpec> V5_FIELDS = append(
      V4_FIELDS,
      List.of(new DescriptorFieldSpec(
          "eventContracts", 5, DescriptorFieldSpec.Presence.OPTIONAL, PluginDescriptorParser::readEventContracts)));

  /**
   * These must stay below the field lists: static fields initialise in textual order, and an
   * earlier position would pass null to List.copyOf in the constructor and fail class
   * initialisation.
   */
  static final DescriptorSchemaTier V2 = new DescriptorSchemaTier(2, V2_FIELDS);
  static final DescriptorSchemaTier V3 = new DescriptorSchemaTier(3, V3_FIELDS);
  static final DescriptorSchemaTier V4 = new DescriptorSchemaTier(4, V4_FIELDS);
  static final DescriptorSchemaTier V5 = new DescriptorSchemaTier(5, V5_FIELDS);

  private final int version;
  private final List<DescriptorFieldSpec> fields;
  private final List<DescriptorFieldSpec> sweptFields;
  private final Set<String> allowedFieldNames;

  /**
   * The input list is copied and then scanned once, so the allowed names and the swept subset
   * always agree with fields(). Set.copyOf drops the LinkedHashSet's insertion order, so only
   * membership of allowedFieldNames is meaningful, while sweptFields keeps spec order.
   */
  private DescriptorSchemaTier(int version, List<DescriptorFieldSpec> fields) {
    this.version = version;
    this.fields = List.copyOf(fields);
    List<DescriptorFieldSpec> swept = new ArrayList<>();
    Set<String> allowed = new LinkedHashSet<>();
    allowed.add(FORMAT_FIELD);
    allowed.add(SCHEMA_VERSION_FIELD);
    for (DescriptorFieldSpec field : this.fields) {
      allowed.add(field.name());
      if (field.swept()) {
        swept.add(field);
      }
    }
    this.sweptFields = List.copyOf(swept);
    this.allowedFieldNames = Set.copyOf(allowed);
  }

  /** Returns the tier for a supported schema version, or empty when unsupported. */
  static Optional<DescriptorSchemaTier> forVersion(int version) {
    return switch (version) {
      case 2 -> Optional.of(V2);
      case 3 -> Optional.of(V3);
      case 4 -> Optional.of(V4);
      case 5 -> Optional.of(V5);
      default -> Optional.empty();
    };
  }

  int version() {
    return version;
  }

  List<DescriptorFieldSpec> fields() {
    return fields;
  }

  Set<String> allowedFieldNames() {
    return allowedFieldNames;
  }

  List<DescriptorFieldSpec> sweptFields() {
    return sweptFields;
  }

  /**
   * The base list is copied, so earlier tiers' lists are never changed, and the result is
   * immutable.
   */
  private static List<DescriptorFieldSpec> append(
      List<DescriptorFieldSpec> base, List<DescriptorFieldSpec> added) {
    List<DescriptorFieldSpec> fields = new ArrayList<>(base);
    fields.addAll(added);
    return List.copyOf(fields);
  }
}
