/*
 * Parses plugin descriptors and checks their findings. A complete schemaVersion 5 descriptor must
 * parse with defaults filled in and capabilities made canonical. check must collect every finding
 * in a fixed order, while parse throws only the first, with its code and path. Root-level failures
 * must stop before any field is examined: an unsupported schema version, a non-object root, or
 * input over the size limit. It also checks that the older v3 validator flags fields its tier does
 * not know.
 */
package dev.calnolix.core.descriptor;

import dev.calnolix.core.descriptor.validation.PluginMetaValidator;
import dev.calnolix.core.schema.SchemaValidationError;
import dev.calnolix.runtime.json.RuntimeJson;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginDescriptorParserTest {
    /**
     * A descriptor that uses every field the parser knows; the contract digest is 64 hex
     * characters, the length of a SHA-256 digest in hex.
     */
    private static final String GOOD = """
            {"format": "calnolix.plugin.meta", "schemaVersion": 5,
             "id": "dev.example.tool", "name": "Tool", "version": "1.2.0-beta.1",
             "entrypoints": ["dev.example.tool.ToolPlugin"], "calnolixApi": ">=0.1 <1.0.0",
             "authors": [{"name": "Ana", "email": "ana@example.dev"}],
             "website": "https://example.dev/tool", "resources": ["assets/"],
             "i18n": {"baseName": "i18n/messages", "locales": ["ja", "zh-CN"]},
             "dependencies": [{"id": "dev.example.base", "version": "^2.1", "type": "optional"}],
             "permissions": [{"id": "calnolix.cubism.model.read", "reason": "reads the model"}],
             "capabilities": ["cubism.history.read", "cubism.editor-history.semantic-read"],
             "category": "mesh-tools", "tags": ["mesh"],
             "eventImports": [{"provider": "dev.example.base", "eventId": "base.changed",
                               "contractVersion": "^1.0.0", "eventType": "dev.example.base.Changed"}],
             "eventContracts": [{"id": "tool.done", "version": "1.0.0",
                                 "artifact": "META-INF/calnolix/contracts/tool.json",
                                 "sha256": "%s"}],
             "lifecycle": {"hotReload": true}}
            """.formatted("a".repeat(64));

    @Test
    void goodDescriptorParsesWithDefaultsAndCanonicalCapabilities() throws Exception {
        PluginDescriptor descriptor = new PluginDescriptorParser().parse(new ByteArrayInputStream(GOOD.getBytes()));
        assertEquals("dev.example.tool", descriptor.id());
        // Two declared capabilities come back as one canonical name.
        assertEquals(List.of("cubism.editor-history.read"), descriptor.capabilities());
        assertEquals("optional", descriptor.dependencies().get(0).type());
        // Fields the descriptor omits are filled with defaults: dependency ordering none,
        // permission scope application, environment ui none.
        assertEquals("none", descriptor.dependencies().get(0).ordering());
        assertEquals("application", descriptor.permissions().get(0).scope());
        assertEquals("none", descriptor.environment().ui());
        assertEquals(Optional.of("mesh-tools"), descriptor.category());
        // The import declares no required flag, so it defaults to required.
        assertTrue(descriptor.eventImports().get(0).required());
        assertTrue(descriptor.hotReload());
    }

    @Test
    void badDescriptorReportsEveryFindingAndParseThrowsTheFirst() throws Exception {
        // Seven edits, each breaking one rule: id, version, dependency range, permission id,
        // resource root, category, and an added unknown field.
        String bad = GOOD.replace("\"dev.example.tool\"", "\"Tool\"")
                .replace("\"version\": \"1.2.0-beta.1\"", "\"version\": \"1.2\"")
                .replace("\"^2.1\"", "\"=>2\"")
                .replace("calnolix.cubism.model.read", "calnolix.everything")
                .replace("\"assets/\"", "\"../assets/\"")
                .replace("\"mesh-tools\"", "\"Mesh Tools\"")
                .replace("\"lifecycle\"", "\"extra\": 1, \"lifecycle\"");
        // check collects every finding instead of stopping; "test.json" is the source name
        // attached to the findings.
        List<String> codes = new PluginDescriptorParser().check(RuntimeJson.standard().readTree(bad), "test.json")
                .stream().map(SchemaValidationError::code).toList();
        // The findings come in a fixed order, unknown fields first, not in the order the edits
        // appear in the text.
        assertEquals(List.of("PLUGIN_META_UNKNOWN_FIELD", "PLUGIN_META_BAD_ID", "PLUGIN_META_BAD_VERSION",
                "PLUGIN_META_BAD_RESOURCE_ROOT", "DEPENDENCY_BAD_VERSION_RANGE", "PERMISSION_UNKNOWN_ID",
                "PLUGIN_META_BAD_CATEGORY"), codes);
        // parse runs the same checks but throws only the first finding, with its code and the JSON
        // path of the offending field.
        DescriptorParseException thrown = assertThrows(DescriptorParseException.class,
                () -> new PluginDescriptorParser().parse(bad));
        assertEquals("PLUGIN_META_UNKNOWN_FIELD", thrown.code());
        assertEquals("extra", thrown.path());
    }

    @Test
    void rootFailuresStopBeforeFieldsAndTiersCloseTheirFieldSets() throws Exception {
        // Version 6 is refused at the root, before any field is checked.
        assertEquals("PLUGIN_META_BAD_SCHEMA_VERSION", assertThrows(DescriptorParseException.class,
                () -> new PluginDescriptorParser().parse(GOOD.replace("\"schemaVersion\": 5", "\"schemaVersion\": 6")))
                .code());
        // A JSON array is valid JSON but not an object root, and it is still reported as invalid
        // JSON.
        assertEquals("PLUGIN_META_INVALID_JSON", assertThrows(DescriptorParseException.class,
                () -> new PluginDescriptorParser().parse("[1]")).code());
        // One byte over the limit is refused for size before parsing is tried.
        assertEquals("PLUGIN_META_TOO_LARGE", assertThrows(DescriptorParseException.class,
                () -> new PluginDescriptorParser().parse(new ByteArrayInputStream(
                        new byte[PluginDescriptorParser.MAX_DESCRIPTOR_BYTES + 1]))).code());
        // Tier 3 does not know eventImports or eventContracts, and expects schemaVersion 3.
        List<SchemaValidationError> v3 = PluginMetaValidator.v3().validate(RuntimeJson.standard().readTree(GOOD));
        // v3 reports the root version mismatch and still goes on to report one unknown-field
        // finding per key it does not know, unlike parse, which stops at the root.
        assertEquals(List.of("PLUGIN_META_BAD_SCHEMA_VERSION", "PLUGIN_META_UNKNOWN_FIELD",
                "PLUGIN_META_UNKNOWN_FIELD"), v3.stream().map(SchemaValidationError::code).toList());
    }
}
