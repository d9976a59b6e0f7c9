/*
 * Holds the editor-side sources that palette rows use for icons, parameter rows and parameter
 * editors, plus the current host generation. Each source is bound and cleared independently
 * through volatile fields. Any change that ends the decorations' validity sends one restore of
 * both trackers to the EDT. Close clears every source before that last restore, so icon lookups
 * stop at once.
 */
package dev.calnolix.ui.appearance.control;

import dev.calnolix.sdk.ui.resource.UiIconRef;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.resource.NativeIconResolver;
import dev.calnolix.ui.resource.RuntimeUiResourceService;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.Icon;

/// The host session's palette appearance: the editor members palette rows are read through, the
/// icons row actions draw, and the row decorations applied for the current host generation.
///
/// Decorations belong to one host generation and one project content: replacing the generation,
/// invalidating, closing a content or closing the coordinator takes every decoration off the
/// rows again, on the EDT.
public final class PaletteAppearanceCoordinator implements AutoCloseable {
    private static final String RESTORE = "palette appearance restore";

    /**
     * The row-action and parameter-editing decorations; both are restored only inside the EDT task
     * of invalidate.
     */
    private final NativeRowActionTracker rowActions = new NativeRowActionTracker();
    private final ParameterEditingTracker parameterEditing = new ParameterEditingTracker();
    private volatile NativeIconResolver nativeIcons;
    private volatile Supplier<Iterable<?>> parameterRows;
    private volatile BiFunction<Object, Boolean, ParameterEditorControls> parameterEditors;
    /**
     * Starts at -1, so the first real generation, 0 or higher, counts as new and triggers a
     * restore.
     */
    private volatile long hostGeneration = -1L;
    private volatile boolean closed;

    public void bindNativeIconResolver(NativeIconResolver resolver) {
        nativeIcons = Objects.requireNonNull(resolver, "resolver");
    }

    public void clearNativeIconResolver() {
        nativeIcons = null;
    }

    public void bindParameterRowSource(Supplier<Iterable<?>> rows) {
        parameterRows = Objects.requireNonNull(rows, "rows");
    }

    public void clearParameterRowSource() {
        parameterRows = null;
    }

    public void bindParameterEditorSource(BiFunction<Object, Boolean, ParameterEditorControls> editors) {
        parameterEditors = Objects.requireNonNull(editors, "editors");
    }

    public void clearParameterEditorSource() {
        parameterEditors = null;
    }

    /** Starts a new host generation; the older generation's decorations are taken off. */
    public void replaceHostGeneration(long generation) {
        // Passing the current generation again keeps the decorations; only a different value
        // restores them.
        if (generation != hostGeneration) {
            hostGeneration = generation;
            invalidate();
        }
    }

    /** Takes every decoration off the rows. */
    public void invalidate() {
        // Queued on the EDT with runEventually, so this returns before the decorations are off.
        EdtDispatch.runEventually(RESTORE, () -> {
            rowActions.restoreAll();
            parameterEditing.restoreAll();
        });
    }

    /** The project content closed; its rows lose their decorations. */
    public void removeContent(String contentId) {
        // Decorations are not tracked per content, so closing any content restores every row.
        Objects.requireNonNull(contentId, "contentId");
        invalidate();
    }

    /** The editor icon a row action draws; empty while no host icons are bound. */
    Optional<Icon> resolveIcon(UiIconRef icon, boolean disabled) {
        NativeIconResolver resolver = nativeIcons;
        // Empty when no resolver is bound or after close, even if a resolver was bound
        // concurrently.
        return resolver == null || closed ? Optional.empty() : RuntimeUiResourceService.resolve(resolver, icon, disabled);
    }

    @Override
    public void close() {
        // Set first, so that icon lookups fail from this moment even before the sources are
        // cleared.
        closed = true;
        clearNativeIconResolver();
        clearParameterRowSource();
        clearParameterEditorSource();
        invalidate();
    }
}
