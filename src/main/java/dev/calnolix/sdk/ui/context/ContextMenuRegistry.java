/*
 * Registers context menu entries that trigger plugin actions. Each Location fixes which
 * ObjectKinds its list shows, and ContextMenuContribution checks at construction that its kinds
 * are a non-empty subset of that set. An entry therefore never targets an object its location does
 * not list. visibleWhen adds a per-selection test on top and defaults to always true. Runtimes
 * without an editor get Unavailable, which accepts entries and returns a no-op Registration.
 */
package dev.calnolix.sdk.ui.context;

import dev.calnolix.sdk.plugin.Registration;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Entries in the editor's object context menus that invoke the plugin's actions.
 */
public interface ContextMenuRegistry {
    /**
     * @return registration that removes the entry
     */
    Registration contribute(ContextMenuContribution contribution);

    /**
     * @return whether entries reach an editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return registry that accepts entries and shows them nowhere
     */
    static ContextMenuRegistry unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Kinds of objects a context menu can be opened on. */
    enum ObjectKind {
        PART,
        ART_MESH,
        WARP_DEFORMER,
        ROTATION_DEFORMER,
        PARAMETER
    }

    /** Editor lists whose context menus take entries. */
    enum Location {
        /**
         * ART_MESH appears in three locations, so an entry for meshes in several lists needs one
         * contribution per location.
         */
        PART_TAB(EnumSet.of(ObjectKind.PART, ObjectKind.ART_MESH)),
        DEFORMER_TAB(EnumSet.of(ObjectKind.WARP_DEFORMER, ObjectKind.ROTATION_DEFORMER, ObjectKind.ART_MESH)),
        WORKSPACE_OBJECT(EnumSet.of(ObjectKind.PART, ObjectKind.ART_MESH, ObjectKind.WARP_DEFORMER,
                ObjectKind.ROTATION_DEFORMER)),
        PARAMETER_TAB(EnumSet.of(ObjectKind.PARAMETER));

        /**
         * Set.copyOf makes the set immutable, so supportedKinds can hand it out directly without
         * callers being able to change the enum.
         */
        private final Set<ObjectKind> supportedKinds;

        Location(final Set<ObjectKind> supportedKinds) {
            this.supportedKinds = Set.copyOf(supportedKinds);
        }

        /** @return kinds of objects listed at this location */
        public Set<ObjectKind> supportedKinds() {
            return supportedKinds;
        }
    }

    /**
     * A context menu entry.
     *
     * @param id        stable id
     * @param actionId  id of the action the entry invokes
     * @param label     localized label
     * @param group     entry group, or null for the default group
     * @param location  list whose menu shows the entry
     * @param kinds     kinds of objects the entry applies to, all supported at the location
     * @param priority  position among the entries, lower first
     * @param visibleWhen further test on the selection
     */
    record ContextMenuContribution(
            String id,
            String actionId,
            String label,
            String group,
            Location location,
            Set<ObjectKind> kinds,
            int priority,
            Predicate<ContextMenuSelection> visibleWhen) {
        public ContextMenuContribution {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(actionId, "actionId");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(location, "location");
            // Copying first rejects a null set or null elements and stops any later changes to the
            // caller's set from reaching the record.
            kinds = Set.copyOf(kinds);
            // For DEFORMER_TAB, {WARP_DEFORMER} passes, {} throws, and {PART} throws because PART
            // is not listed there.
            if (kinds.isEmpty() || !location.supportedKinds().containsAll(kinds)) {
                throw new IllegalArgumentException(
                        "kinds must be a non-empty subset of " + location + " supported kinds");
            }
            // group is not checked, since null selects the default group.
            Objects.requireNonNull(visibleWhen, "visibleWhen");
        }

        /** An entry shown for every selection of the given kinds. */
        public ContextMenuContribution(final String id, final String actionId, final String label,
                                       final String group, final Location location,
                                       final Set<ObjectKind> kinds, final int priority) {
            // Convenience form whose visibleWhen always accepts, so only location and kinds decide
            // visibility.
            this(id, actionId, label, group, location, kinds, priority, selection -> true);
        }
    }

    /** Registry without an editor: entries are accepted and never shown. */
    enum Unavailable implements ContextMenuRegistry {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Registration contribute(final ContextMenuContribution contribution) {
            // Null is rejected even though the entry is then discarded.
            Objects.requireNonNull(contribution, "contribution");
            // Closing the returned registration does nothing, since nothing was registered.
            return () -> {
            };
        }
    }
}
