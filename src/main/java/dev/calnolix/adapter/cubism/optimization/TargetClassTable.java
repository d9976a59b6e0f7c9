/*
 * Loads named JSON classpath resources that map version strings to ordered lists of class names,
 * and keeps one parsed, unmodifiable map per name. On a cache miss, load reads the resource as
 * UTF-8 and passes the text to a small hand-written reader; parseDocument and its helpers share
 * one cursor as they walk the text. A table comes in one of two forms: a plain object of version
 * keys, or a compact form with "default" and optional "overrides". The compact form is expanded
 * over the versions reported by ReviewedHostArtifacts. Every load or format failure surfaces as an
 * IllegalStateException that names the resource path.
 */
package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Per-version target class table loaded from JSON classpath resources. */
public final class TargetClassTable {
    private static final String RESOURCE_PREFIX = "dev/calnolix/adapter/cubism/target-classes/";
    private static final String RESOURCE_SUFFIX = ".json";
    private static final String DEFAULT_KEY = "default";
    private static final String OVERRIDES_KEY = "overrides";
    /**
     * Keyed by table name. A failed parse is never stored, so each later call for that name parses
     * again and throws again.
     */
    private static final Map<String, Map<String, List<String>>> CACHE = new ConcurrentHashMap<>();

    private TargetClassTable() {}

    /**
     * Returns the cached map when there is one. Otherwise it parses, then keeps whichever map
     * putIfAbsent settled on.
     */
    public static Map<String, List<String>> load(String name) {
        Objects.requireNonNull(name, "name");
        Map<String, List<String>> cached = CACHE.get(name);
        if (cached != null) {
            return cached;
        }
        Map<String, List<String>> parsed = parse(name);
        // Two threads can both miss and both parse; putIfAbsent keeps the first map stored, so
        // every caller ends up sharing one instance.
        Map<String, List<String>> previous = CACHE.putIfAbsent(name, parsed);
        return previous != null ? previous : parsed;
    }

    /**
     * A null name is rejected by load. The returned list comes from List.copyOf, so callers cannot
     * modify it.
     */
    public static List<String> classes(String name, String version) {
        Objects.requireNonNull(version, "version");
        List<String> classes = load(name).get(version);
        if (classes == null) {
            throw new IllegalStateException(
                    "target class table '" + name + "' has no block for version " + version);
        }
        return classes;
    }

    private static Map<String, List<String>> parse(String name) {
        // For example, name "camera" resolves to
        // dev/calnolix/adapter/cubism/target-classes/camera.json. A null class loader means the
        // bootstrap loader, so the system loader is used instead.
        String path = RESOURCE_PREFIX + name + RESOURCE_SUFFIX;
        ClassLoader loader = TargetClassTable.class.getClassLoader();
        // try-with-resources accepts a null resource and simply skips closing it, so the null
        // check below is still reached.
        try (InputStream input = loader != null
                ? loader.getResourceAsStream(path)
                : ClassLoader.getSystemResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("target class table resource not found: " + path);
            }
            String json = readFully(input);
            return parseTable(json, path);
        } catch (IOException failure) {
            throw new IllegalStateException("target class table could not be loaded: " + path, failure);
        }
    }

    /**
     * Decodes UTF-8 in 4096-char chunks until read returns -1, then returns the whole text as one
     * string.
     */
    private static String readFully(InputStream input) throws IOException {
        StringBuilder buffer = new StringBuilder(8192);
        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            char[] chunk = new char[4096];
            int read;
            while ((read = reader.read(chunk)) >= 0) {
                buffer.append(chunk, 0, read);
            }
        }
        return buffer.toString();
    }

    /**
     * Picks the table form. For example, {"1.0":["a"]} is plain, {"default":["a"]} is compact,
     * {"overrides":{}} lacks 'default', and {"default":[],"1.0":[]} mixes both forms; the last two
     * throw.
     */
    private static Map<String, List<String>> parseTable(String json, String source) {
        Document document = parseDocument(json, source);
        // An empty object {} also lands here and yields an empty map, so every classes() call on
        // that table throws.
        if (document.defaultClasses() == null && document.overrides() == null) {
            // Plain version map: returned verbatim.
            return Collections.unmodifiableMap(new LinkedHashMap<>(document.versions()));
        }
        if (document.defaultClasses() == null) {
            throw new IllegalStateException("compact target class table lacks 'default' in " + source);
        }
        if (!document.versions().isEmpty()) {
            throw new IllegalStateException(
                    "compact target class table mixes 'default' with version keys in " + source);
        }
        return resolveCompact(document, source);
    }

    /**
     * Every override key must be a reviewed version, and no override may equal the default. The
     * result holds one entry per reviewed version, in the order reported. Example: reviewed
     * [A,B,C], default [x], overrides {B:[y]} gives {A:[x], B:[y], C:[x]}.
     */
    private static Map<String, List<String>> resolveCompact(Document document, String source) {
        List<String> defaults = document.defaultClasses();
        Map<String, List<String>> overrides = document.overrides() == null ? Map.of() : document.overrides();
        List<String> reviewed = reviewedVersionsInOrder();
        for (String version : overrides.keySet()) {
            if (!reviewed.contains(version)) {
                throw new IllegalStateException(
                        "target class table override names unreviewed version '" + version + "' in " + source);
            }
            // List.equals compares order, so an override that holds the default names in a
            // different order is accepted.
            if (overrides.get(version).equals(defaults)) {
                throw new IllegalStateException(
                        "target class table override '" + version + "' repeats 'default' in " + source);
            }
        }
        Map<String, List<String>> resolved = new LinkedHashMap<>();
        for (String version : reviewed) {
            List<String> classes = overrides.get(version);
            // Versions without an override share the same default list instance, which List.copyOf
            // made unmodifiable.
            resolved.put(version, classes != null ? classes : defaults);
        }
        return Collections.unmodifiableMap(resolved);
    }

    /**
     * Artifacts for which cubismVersionOf is empty are skipped. Order follows
     * ReviewedHostArtifacts.all().
     */
    private static List<String> reviewedVersionsInOrder() {
        List<String> versions = new ArrayList<>();
        for (HostArtifactDigest artifact : ReviewedHostArtifacts.all()) {
            ReviewedHostArtifacts.cubismVersionOf(artifact).ifPresent(versions::add);
        }
        return versions;
    }

    /**
     * pos is a one-element array that serves as a mutable cursor. Each helper advances it past
     * what it consumed, so the calls must run in text order.
     */
    private static Document parseDocument(String json, String source) {
        int[] pos = {0};
        skipWhitespace(json, pos);
        expect(json, pos, '{', source);
        Map<String, List<String>> versions = new LinkedHashMap<>();
        Map<String, List<String>> overrides = new LinkedHashMap<>();
        List<String> defaultClasses = null;
        boolean sawDefault = false;
        boolean sawOverrides = false;
        skipWhitespace(json, pos);
        if (pos[0] < json.length() && json.charAt(pos[0]) == '}') {
            pos[0]++;
            // An empty object reports neither 'default' nor 'overrides', which sends parseTable
            // down the plain-map path.
            return new Document(versions, null, null);
        }
        while (true) {
            skipWhitespace(json, pos);
            String key = parseString(json, pos, source);
            skipWhitespace(json, pos);
            expect(json, pos, ':', source);
            skipWhitespace(json, pos);
            if (DEFAULT_KEY.equals(key)) {
                if (sawDefault) {
                    throw new IllegalStateException("duplicate key 'default' in " + source);
                }
                sawDefault = true;
                defaultClasses = parseClassArray(json, pos, source);
            } else if (OVERRIDES_KEY.equals(key)) {
                if (sawOverrides) {
                    throw new IllegalStateException("duplicate key 'overrides' in " + source);
                }
                sawOverrides = true;
                parseOverrides(json, pos, source, overrides);
            } else {
                if (versions.containsKey(key)) {
                    throw new IllegalStateException("duplicate version key '" + key + "' in " + source);
                }
                versions.put(key, parseClassArray(json, pos, source));
            }
            skipWhitespace(json, pos);
            if (pos[0] >= json.length()) {
                throw new IllegalStateException("unexpected end of JSON in " + source);
            }
            if (json.charAt(pos[0]) == '}') {
                pos[0]++;
                skipWhitespace(json, pos);
                // overrides stays null unless the key appeared. That way "overrides": {} still
                // counts as present, and parseTable then demands 'default'.
                return new Document(versions, defaultClasses, sawOverrides ? overrides : null);
            }
            expect(json, pos, ',', source);
        }
    }

    /**
     * Fills the caller's map from a nested object of version to class array. It returns with the
     * cursor just past the closing brace.
     */
    private static void parseOverrides(
            String json, int[] pos, String source, Map<String, List<String>> overrides) {
        expect(json, pos, '{', source);
        skipWhitespace(json, pos);
        if (pos[0] < json.length() && json.charAt(pos[0]) == '}') {
            pos[0]++;
            return;
        }
        while (true) {
            skipWhitespace(json, pos);
            String version = parseString(json, pos, source);
            skipWhitespace(json, pos);
            expect(json, pos, ':', source);
            skipWhitespace(json, pos);
            List<String> classes = parseClassArray(json, pos, source);
            if (overrides.containsKey(version)) {
                throw new IllegalStateException("duplicate override key '" + version + "' in " + source);
            }
            overrides.put(version, classes);
            skipWhitespace(json, pos);
            if (pos[0] >= json.length()) {
                throw new IllegalStateException("unexpected end of JSON in " + source);
            }
            if (json.charAt(pos[0]) == '}') {
                pos[0]++;
                return;
            }
            expect(json, pos, ',', source);
        }
    }

    /**
     * Reads a string array, rejecting blank and repeated names while keeping source order. Both
     * the empty and the filled cases return an unmodifiable copy.
     */
    private static List<String> parseClassArray(String json, int[] pos, String source) {
        expect(json, pos, '[', source);
        List<String> classes = new ArrayList<>();
        skipWhitespace(json, pos);
        if (pos[0] < json.length() && json.charAt(pos[0]) == ']') {
            pos[0]++;
            return List.copyOf(classes);
        }
        while (true) {
            skipWhitespace(json, pos);
            String className = parseString(json, pos, source);
            if (className.isBlank()) {
                throw new IllegalStateException("blank class name in " + source);
            }
            if (classes.contains(className)) {
                throw new IllegalStateException("duplicate class key '" + className + "' in " + source);
            }
            classes.add(className);
            skipWhitespace(json, pos);
            if (pos[0] >= json.length()) {
                throw new IllegalStateException("unexpected end of JSON in " + source);
            }
            if (json.charAt(pos[0]) == ']') {
                pos[0]++;
                return List.copyOf(classes);
            }
            expect(json, pos, ',', source);
        }
    }

    /**
     * Consumes the opening quote and reads up to the first unescaped quote, leaving the cursor
     * just past it. Reaching the end of input first throws.
     */
    private static String parseString(String json, int[] pos, String source) {
        expect(json, pos, '"', source);
        StringBuilder value = new StringBuilder();
        while (pos[0] < json.length()) {
            char ch = json.charAt(pos[0]++);
            if (ch == '"') {
                return value.toString();
            }
            if (ch == '\\') {
                if (pos[0] >= json.length()) {
                    throw new IllegalStateException("unterminated escape in " + source);
                }
                char escaped = json.charAt(pos[0]++);
                switch (escaped) {
                    case '"', '\\', '/' -> value.append(escaped);
                    case 't' -> value.append('\t');
                    case 'n' -> value.append('\n');
                    case 'r' -> value.append('\r');
                    default -> {
                        value.append('\\');
                        value.append(escaped);
                    }
                }
            } else {
                value.append(ch);
            }
        }
        throw new IllegalStateException("unterminated string in " + source);
    }

    /**
     * On a mismatch, reports the expected char, the char found (or end of input) and the cursor
     * offset. For example: expected ':' but found ',' at position 12.
     */
    private static void expect(String json, int[] pos, char expected, String source) {
        if (pos[0] >= json.length() || json.charAt(pos[0]) != expected) {
            String actual = pos[0] < json.length() ? "'" + json.charAt(pos[0]) + "'" : "end of input";
            throw new IllegalStateException(
                    "expected '" + expected + "' but found " + actual + " at position " + pos[0] + " in " + source);
        }
        pos[0]++;
    }

    /**
     * Skips only space, tab, newline and carriage return.
     */
    private static void skipWhitespace(String json, int[] pos) {
        while (pos[0] < json.length()) {
            char ch = json.charAt(pos[0]);
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
                break;
            }
            pos[0]++;
        }
    }

    /**
     * versions is never null. defaultClasses is null when 'default' is absent, and overrides is
     * null when 'overrides' is absent.
     */
    private record Document(
            Map<String, List<String>> versions,
            List<String> defaultClasses,
            Map<String, List<String>> overrides) {}
}
