/*
 * Builds, once when the class loads, one 14-pixel themed icon per agent profile from a PNG named
 * after the profile id. Lookups for an id with no loaded icon get the generic agent icon instead.
 */
package dev.calnolix.plugin.acp;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

final class AcpAgentIcons {

    private static final Map<String, Icon> ICONS = loadIcons();
    private static final Icon FALLBACK = AcpIcons.icon(AcpIcons.Kind.AGENT);

    private AcpAgentIcons() {
    }

    static Icon icon(String agentId) {
        return ICONS.getOrDefault(agentId, FALLBACK);
    }

    private static Map<String, Icon> loadIcons() {
        var icons = new LinkedHashMap<String, Icon>();
        for (var profile : AgentCatalog.profiles()) {
            var path = "/icons/agents/" + profile.id() + ".png";
            // A later profile with the same id replaces the earlier icon, and Map.copyOf then
            // freezes the result as an unmodifiable map.
            icons.put(profile.id(), AcpThemedIcon.load(path, 14));
        }
        return Map.copyOf(icons);
    }
}
