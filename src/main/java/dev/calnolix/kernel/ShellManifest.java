/*
 * Builds the plugin descriptor the core shell is loaded under, so the shell can go through the
 * same descriptor-based plumbing as any plugin. Its identity and message bundle are fixed
 * constants, while its version and API version come from the running build.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.descriptor.CorePluginDescriptor;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.List;
import java.util.Optional;

/**
 * The descriptor the core shell runs under. The shell is the framework itself
 * ({@code calnolix.core}): it has no entrypoints of its own to load, asks for no permissions, and
 * reads its messages from the framework's {@code META-INF/calnolix/i18n/messages} bundle.
 */
final class ShellManifest {
    static final String ID = "calnolix.core";
    static final String MESSAGES = "META-INF/calnolix/i18n/messages";

    private ShellManifest() {
    }

    /**
     * A new descriptor is built on each call, reading FrameworkBuildInfo.current() for the version
     * and for the API version in string form; every list slot is empty and both optional slots are
     * empty.
     */
    static PluginDescriptor descriptor() {
        FrameworkBuildInfo build = FrameworkBuildInfo.current();
        return new CorePluginDescriptor(
                ID,
                "Calnolix",
                build.version(),
                "The Calnolix framework: plugin market, plugin settings, updates and guide.",
                List.of(),
                build.apiVersion().toString(),
                List.of(),
                "",
                Optional.empty(),
                List.of(),
                new CorePluginDescriptor.CoreI18n(MESSAGES, List.of()),
                List.of(),
                List.of(),
                List.of(),
                new CorePluginDescriptor.CoreEnvironment(false, "swing"),
                Optional.empty(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                false);
    }
}
