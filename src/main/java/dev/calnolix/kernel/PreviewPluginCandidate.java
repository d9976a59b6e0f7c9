/*
 * Pairs a plugin JAR path with the descriptor read from it.
 */
package dev.calnolix.kernel;

import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.nio.file.Path;

record PreviewPluginCandidate(
        Path jar,
        PluginDescriptor descriptor) {}
