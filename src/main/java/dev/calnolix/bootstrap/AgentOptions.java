/*
 * Splits the agent argument string on commas, reads each piece as a key and a value around its
 * first equals sign, and resolves the known keys to absolute, normalized paths. Problems are
 * reported to the diagnostic consumer instead of being thrown.
 */
package dev.calnolix.bootstrap;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * The agent's options, given after the jar in {@code -javaagent:calnolix-agent.jar=<options>} as
 * comma-separated {@code key=value} pairs:
 * <ul>
 *     <li>{@code home}: the Calnolix home folder (config.json, plugins, logs, state);</li>
 *     <li>{@code records}: the folder of the host's verification records, one
 *     {@code cubism-<version>-<slice>.json} a slice;</li>
 *     <li>{@code core}: the Live2D Core jar, when the core-model-read slice is to be verified.</li>
 * </ul>
 * An absent option is null.
 */
record AgentOptions(Path home, Path records, Path core) {

    static AgentOptions parse(String arguments, Consumer<String> diagnostic) {
        Path home = null;
        Path records = null;
        Path core = null;
        // A null argument string yields options with every path null.
        if (arguments != null) {
            for (String option : arguments.split(",")) {
                if (option.isBlank()) {
                    continue;
                }
                int equals = option.indexOf('=');
                // Only the first equals splits, so "home=a=b" gives key home and value "a=b"; a
                // piece without one, like "home", is reported as having no value.
                String key = equals < 0 ? option.trim() : option.substring(0, equals).trim();
                String value = equals < 0 ? "" : option.substring(equals + 1).trim();
                if (value.isEmpty()) {
                    diagnostic.accept("Agent option " + key + " has no value");
                    continue;
                }
                // A repeated key overwrites the earlier value, so its last occurrence wins.
                switch (key) {
                    // Relative values resolve against the working directory; a value Path.of
                    // cannot parse throws, and that exception is not caught here.
                    case "home" -> home = Path.of(value).toAbsolutePath().normalize();
                    case "records" -> records = Path.of(value).toAbsolutePath().normalize();
                    case "core" -> core = Path.of(value).toAbsolutePath().normalize();
                    default -> diagnostic.accept("Unknown agent option " + key);
                }
            }
        }
        return new AgentOptions(home, records, core);
    }
}
