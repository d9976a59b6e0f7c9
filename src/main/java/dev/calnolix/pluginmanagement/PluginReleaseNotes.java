/*
 * Collects the markdown changelog sections whose version headings fall in the interval (installed,
 * target], ignoring headings inside code fences.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.version.PluginVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts catalog changelog text for the exact release interval being upgraded.
 */
final class PluginReleaseNotes {
    /**
     * Matches lines such as "### [v1.4.0]" or "### 1.4.0 notes". Group 1 captures "1.4.0". "###
     * 1.4.0rc" fails because the version must be followed by "]", whitespace or the end of the
     * line.
     */
    private static final Pattern VERSION =
            Pattern.compile("^###\\s+\\[?v?(\\d+\\.\\d+\\.\\d+)(?:]|\\s|$).*$");

    private PluginReleaseNotes() {
    }

    static String extract(String readme, PluginVersion installed, PluginVersion target) {
        StringBuilder result = new StringBuilder();
        boolean include = false;
        boolean fenced = false;
        for (String line : readme
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split("\n", -1)) {
            // Fence lines are themselves appended when inside an included section.
            if (line.stripLeading().startsWith("```")) {
                fenced = !fenced;
            }
            if (!fenced && line.startsWith("#")) {
                Matcher version = VERSION.matcher(line);
                if (version.matches()) {
                    PluginVersion parsed = PluginVersion.parse(version.group(1));
                    // With installed 1.2.0 and target 1.4.0, sections 1.3.0 and 1.4.0 are kept,
                    // and 1.2.0 and 1.5.0 are dropped.
                    include = parsed.compareTo(installed) > 0 && parsed.compareTo(target) <= 0;
                } else if (line.matches("^#{1,3}\\s.*")) {
                    include = false;
                }
            }
            if (include) {
                result.append(line).append('\n');
            }
        }
        return result.toString().strip();
    }
}
