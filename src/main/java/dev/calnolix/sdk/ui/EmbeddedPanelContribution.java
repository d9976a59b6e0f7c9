/*
 * Describes a plugin panel to embed in an editor view; the constructor requires id, title and
 * content, and priority accepts any int, including negatives.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;

/**
 * A plugin panel embedded in an editor view.
 *
 * @param id       stable id; contributing the same id again replaces the content
 * @param title    localized title
 * @param priority position among embedded panels, lower first
 * @param content  panel content
 */
public record EmbeddedPanelContribution(String id, String title, int priority, PanelView content) {
    public EmbeddedPanelContribution {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(content, "content");
    }
}
