/*
 * Collects the live parameter rows by walking from the static app controller through the frame,
 * palette, view and operation. It takes the operation's direct rows first, then the rows reachable
 * through its layout tree. Off the event dispatch thread it returns an empty list. A failed lookup
 * stops the walk but keeps the rows already gathered, and the result is an unmodifiable copy.
 */
package dev.calnolix.ui.appearance.control;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/// Reads the live parameter-row list through signature-verified discovery only.
public final class VerifiedParameterRowSource implements Supplier<Iterable<?>> {

    private static final String GROUP_LAYOUT =
            "cubism.editor-model.parameter-group-row.layout";
    private final VerifiedMemberResolver resolver;

    public VerifiedParameterRowSource(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public Iterable<?> get() {
        if (!SwingUtilities.isEventDispatchThread()) {
            return List.of();
        }
        List<Object> rows = new ArrayList<>();
        try {
            Object app = resolver.invokeStatic("cubism.editor-model.app-controller.instance");
            Object frame = next("cubism.editor-model.app-controller.main-frame", app);
            Object palette = next("cubism.editor-model.main-frame.parameter-palette", frame);
            Object view = next("cubism.editor-model.parameter-palette.view", palette);
            Object operation = next("cubism.editor-model.parameter-palette-view.operation", view);
            // Null entries in the direct rows are dropped, and these rows precede any layout rows.
            Object parameters = next("cubism.editor-model.parameter-operation.rows", operation);
            if (parameters instanceof Iterable<?> iterable) {
                iterable.forEach(row -> { if (row != null) rows.add(row); });
            }
            Object layout = next("cubism.editor-model.parameter-operation.row-layout", operation);
            if (layout != null) {
                collectLayoutRows(layout, rows);
            }
        } catch (RuntimeException ignored) {
            // An unresolvable member ends discovery; rows found so far are still returned.
        }
        return List.copyOf(rows);
    }

    private void collectLayoutRows(Object root, List<Object> rows) {
        // Seeding visited with the direct rows stops a row found both directly and in the layout
        // from being added twice. Identity decides sameness, not equals.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        visited.addAll(rows);
        ArrayDeque<Object> layouts = new ArrayDeque<>();
        // Skipping layouts already seen stops a cycle of nested layouts from looping forever.
        Set<Object> visitedLayouts = Collections.newSetFromMap(new IdentityHashMap<>());
        // Group rows are recognised when their class name exactly matches the owner of the
        // group-layout alias, so subclasses do not match.
        String groupOwner = resolver.verifiedSelector(GROUP_LAYOUT)
                .ownerInternalName().replace('/', '.');
        // The traversal is breadth-first: nested layouts queue behind the current one, so the
        // root's children come first, then each group's children in the order the groups appeared.
        layouts.add(root);

        while (!layouts.isEmpty()) {
            Object layout = layouts.removeFirst();
            if (!visitedLayouts.add(layout)) continue;
            Object children = next("cubism.editor-model.parameter-row-container.children", layout);
            if (!(children instanceof Iterable<?> iterable)) continue;
            for (Object child : iterable) {
                if (child == null) continue;
                // Preserve traversal order and deduplicate by object identity.
                if (visited.add(child)) rows.add(child);
                // Group rows carry a nested layout; it is traversed iteratively.
                if (child.getClass().getName().equals(groupOwner)) {
                    Object nested = next(GROUP_LAYOUT, child);
                    if (nested != null) layouts.add(nested);
                }
            }
        }
    }

    /**
     * A null target yields null without calling the resolver. A missing link in get's chain
     * therefore passes null down the rest of the chain rather than throwing.
     */
    private Object next(String alias, Object target) {
        return target == null ? null : resolver.invoke(alias, target);
    }
}
