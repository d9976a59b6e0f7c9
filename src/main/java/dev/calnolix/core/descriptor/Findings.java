package dev.calnolix.core.descriptor;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.core.schema.SchemaValidationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The append-only collector of validation findings, tagged with a single source. */
final class Findings {

  private final String source;
  private final List<SchemaValidationError> errors = new ArrayList<>();

  Findings(String source) {
    this.source = source;
  }

  /**
   * Every finding is recorded as ERROR severity and tagged with this collector's source.
   */
  void add(String code, String message, String path) {
    errors.add(new SchemaValidationError(code, SchemaValidationError.Severity.ERROR, message, path, source));
  }

  /**
   * Appends a finding for every field of {@code object} that is not in {@code allowed}.
   *
   * <p>These nested objects are closed contracts, so an unrecognised field is rejected
   * rather than carried along unverified.
   *
   * @param object the object whose fields are inspected
   * @param allowed the closed field-name set the object may contain
   * @param code the per-field error code
   * @param pathPrefix prefix joined to each field name to form the finding path (e.g.
   *     {@code "entrypoints[0]"}); empty places the bare field name at top level
   */
  void rejectUnknown(JsonNode object, Set<String> allowed, String code, String pathPrefix) {
    rejectUnknown(object, allowed, code, pathPrefix, "Unknown field: ");
  }

  /**
   * Appends a finding for every top-level field of {@code root} outside the descriptor's closed
   * field set, carrying the {@code "Unknown top-level field: "} message.
   */
  void rejectUnknownTopLevel(JsonNode root, Set<String> allowed, String code) {
    rejectUnknown(root, allowed, code, "", "Unknown top-level field: ");
  }

  /**
   * Fields are visited in the JSON object's own order, giving one finding per unknown name. For
   * example, prefix "entrypoints[0]" and field "x" give the path "entrypoints[0].x".
   */
  private void rejectUnknown(JsonNode object, Set<String> allowed, String code, String pathPrefix, String messagePrefix) {
    Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
    while (fields.hasNext()) {
      String name = fields.next().getKey();
      if (!allowed.contains(name)) {
        add(code, messagePrefix + name, pathPrefix.isEmpty() ? name : pathPrefix + "." + name);
      }
    }
  }

  boolean isEmpty() {
    return errors.isEmpty();
  }

  /** The first finding; throws when there is none. */
  SchemaValidationError first() {
    // Callers must check isEmpty first; failure() goes through here and throws the same way.
    if (errors.isEmpty()) {
      throw new IllegalStateException("no finding to report");
    }
    return errors.get(0);
  }

  List<SchemaValidationError> all() {
    // Returns a snapshot, so findings added later do not appear in an earlier result.
    return List.copyOf(errors);
  }

  /** The first finding rendered as a descriptor parse failure. */
  DescriptorParseException failure() {
    SchemaValidationError first = first();
    return new DescriptorParseException(first.code(), first.message(), first.path());
  }
}
