package dev.calnolix.plugin.modelimport3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.i18n.LocalizationDiagnostic;
import dev.calnolix.i18n.RuntimePluginLocalization;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The jar's descriptor and catalogs, read as the kernel reads them. */
class ModelImportDescriptorTest {

    @Test
    void descriptorParsesAndTheJarContentMeetsItsContract() throws Exception {
        Path classes = Path.of(ModelImportPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        PluginDescriptor descriptor;
        try (InputStream json = Files.newInputStream(classes.resolve(PluginJarContract.DESCRIPTOR_ENTRY))) {
            descriptor = new PluginDescriptorParser().parse(json);
        }
        assertEquals("dev.calnolix.plugin.modelimport3d", descriptor.id());
        assertEquals(List.of(ModelImportPlugin.class.getName()), descriptor.entrypoints());

        List<String> entries;
        try (Stream<Path> files = Files.walk(classes)) {
            entries = files.filter(Files::isRegularFile)
                    .map(file -> classes.relativize(file).toString().replace('\\', '/')).toList();
        }
        PluginJarContract.validate(descriptor, entries, "modelimport3d");

        List<LocalizationDiagnostic> diagnostics = new ArrayList<>();
        ClassLoader loader = ModelImportPlugin.class.getClassLoader();
        var chinese = RuntimePluginLocalization.load(descriptor, loader, Locale.SIMPLIFIED_CHINESE, diagnostics::add);
        var english = RuntimePluginLocalization.load(descriptor, loader, Locale.ENGLISH, diagnostics::add);
        assertEquals(List.of(), diagnostics);
        assertEquals(ModelPreset.TORUS.fallbackLabel(), chinese.text(ModelPreset.TORUS.labelKey()));
        assertEquals("Torus", english.text(ModelPreset.TORUS.labelKey()));
        assertEquals(keys(classes.resolve("i18n/messages.properties")),
                keys(classes.resolve("i18n/messages_zh_CN.properties")));
    }

    private static java.util.Set<String> keys(Path catalog) throws Exception {
        Properties properties = new Properties();
        try (var reader = new InputStreamReader(Files.newInputStream(catalog), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties.stringPropertyNames();
    }
}
