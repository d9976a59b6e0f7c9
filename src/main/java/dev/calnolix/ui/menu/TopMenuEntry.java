/*
 * Describes where a plugin action sits in the menu bar: a non-empty chain of menu labels plus the
 * entry's own label and action id, given directly or parsed from a slash-separated path.
 */
package dev.calnolix.ui.menu;

import java.util.List;
import java.util.Objects;

/**
 * A plugin entry for the editor's menu bar.
 *
 * @param menus    labels of the menus leading to the entry, outermost first; at least one
 * @param label    the entry's label
 * @param actionId the plugin action the entry invokes
 */
public record TopMenuEntry(List<String> menus, String label, String actionId) {
    public TopMenuEntry {
        // Copies before checking, so later changes to the caller's list cannot alter or empty the
        // entry; List.copyOf also refuses null elements.
        menus = List.copyOf(menus);
        if (menus.isEmpty()) {
            throw new IllegalArgumentException("a menu entry needs at least one menu");
        }
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(actionId, "actionId");
    }

    /** Splits a slash-separated path such as {@code "Calnolix/Rename"}; blank segments are refused. */
    public static TopMenuEntry fromPath(String menuPath, String actionId) {
        Objects.requireNonNull(menuPath, "menuPath");
        // The -1 limit keeps trailing empty segments, so "Calnolix/" is refused as blank instead
        // of quietly losing its entry.
        String[] segments = menuPath.split("/", -1);
        if (segments.length < 2) {
            throw new IllegalArgumentException("menu path needs a menu and an entry: " + menuPath);
        }
        for (int index = 0; index < segments.length; index++) {
            segments[index] = segments[index].strip();
            if (segments[index].isEmpty()) {
                throw new IllegalArgumentException("menu path has a blank segment: " + menuPath);
            }
        }
        // Example: " Calnolix / Rename " strips to menus [Calnolix] and label Rename.
        return new TopMenuEntry(List.of(segments).subList(0, segments.length - 1),
                segments[segments.length - 1], actionId);
    }
}
