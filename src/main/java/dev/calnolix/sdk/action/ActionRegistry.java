/*
 * Lets a plugin register named actions, each with a label, a handler and an optional shortcut, and
 * get back a Registration that removes it. The Action.of factories check the arguments and build
 * immutable anonymous implementations. ActionContext tells the handler whether a context menu
 * started the call.
 */
package dev.calnolix.sdk.action;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuSelection;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The plugin's actions: ids that menus, toolbars, context menus and shortcuts invoke.
 */
public interface ActionRegistry {
    /**
     * @param actionId action id, unique within the plugin
     * @param action   the action
     * @return registration that removes the action
     */
    Registration register(String actionId, Action action);

    /** A named action and its handler. */
    interface Action {
        /**
         * The id a menu, toolbar or shortcut uses to call this action.
         */
        String id();

        /** @return localized label */
        String label();

        /** @return handler run when the action is invoked */
        Consumer<ActionContext> handler();

        /**
         * @return keyboard shortcut such as {@code "Shift+F7"}, empty for none
         */
        default Optional<String> shortcut() {
            return Optional.empty();
        }

        /**
         * @return an action without a shortcut
         */
        static Action of(final String id, final String label, final Consumer<ActionContext> handler) {
            // Passes a null shortcut, which the four-argument factory turns into Optional.empty(),
            // so this action has no key binding.
            return of(id, label, null, handler);
        }

        /**
         * @param shortcut keyboard shortcut such as {@code "F8"}, or null for none
         * @return an action with a shortcut
         */
        static Action of(final String id, final String label, final String shortcut,
                         final Consumer<ActionContext> handler) {
            // All three are checked before anything is built, so a null id, label or handler fails
            // here with a named NullPointerException and not later when the action runs.
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(handler, "handler");
            // A blank shortcut counts as none: null, "" and "  " all give Optional.empty(), while
            // "F8" stays Optional.of("F8"). The Optional is built once and reused by every
            // shortcut() call.
            final Optional<String> key = Optional.ofNullable(shortcut).filter(value -> !value.isBlank());
            // The anonymous class captures the checked final arguments, so every accessor returns
            // the same values for the action's whole life.
            return new Action() {
                @Override
                public String id() {
                    return id;
                }

                @Override
                public String label() {
                    return label;
                }

                @Override
                public Consumer<ActionContext> handler() {
                    return handler;
                }

                @Override
                public Optional<String> shortcut() {
                    return key;
                }
            };
        }
    }

    /**
     * Where an invocation came from.
     *
     * @param contextMenuSelection the objects a context menu was opened on, when invoked from one
     */
    record ActionContext(Optional<ContextMenuSelection> contextMenuSelection) {
        /**
         * The Optional must not be null; if no context menu was involved, the component is
         * Optional.empty().
         */
        public ActionContext {
            Objects.requireNonNull(contextMenuSelection, "contextMenuSelection");
        }

        /** @return context of an invocation outside any context menu */
        public static ActionContext none() {
            // Use this for calls from menus, toolbars or shortcuts, where there is no selection to
            // pass on.
            return new ActionContext(Optional.empty());
        }
    }
}
