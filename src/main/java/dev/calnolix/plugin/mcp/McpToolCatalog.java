/*
 * Immutable, name-indexed collection of registered tools that keeps registration order; both of()
 * and merge() reject duplicate names.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** An ordered set of tools with unique names. */
final class McpToolCatalog {
    private final Map<String, McpRegisteredTool> tools;

    private McpToolCatalog(Map<String, McpRegisteredTool> tools) {
        // The builder's LinkedHashMap is wrapped rather than copied, so find and tools() see
        // insertion order.
        this.tools = Collections.unmodifiableMap(tools);
    }

    /** @throws IllegalArgumentException when two tools share a name */
    static McpToolCatalog of(List<McpRegisteredTool> tools) {
        var byName = new LinkedHashMap<String, McpRegisteredTool>();
        for (var tool : tools) {
            // putIfAbsent keeps the first tool, and any second tool with the same name fails the
            // whole catalog.
            if (byName.putIfAbsent(tool.name(), tool) != null) {
                throw new IllegalArgumentException("Duplicate MCP tool " + tool.name());
            }
        }
        return new McpToolCatalog(byName);
    }

    /** One catalog holding every tool of the given catalogs, in order. */
    static McpToolCatalog merge(List<McpToolCatalog> catalogs) {
        var all = new ArrayList<McpRegisteredTool>();
        for (var catalog : catalogs) {
            // Tools are collected again and validated through of(), so a name present in two
            // catalogs fails the merge even when each catalog is valid alone.
            all.addAll(catalog.tools.values());
        }
        return of(all);
    }

    Optional<McpRegisteredTool> find(String name) {
        return Optional.ofNullable(tools.get(name));
    }

    List<McpRegisteredTool> tools() {
        // Returns an unmodifiable snapshot list in catalog order.
        return List.copyOf(tools.values());
    }
}
