/*
 * Contract between the management windows and the installed plugins: listing, details, enabling or
 * disabling, and uninstalling. The nested records are immutable carriers whose compact
 * constructors reject nulls and copy lists, so a caller's later changes never show through.
 * Changes return an OperationResult whose accepted flag and code describe the outcome, including
 * when a change is only staged for the next start.
 */
package dev.calnolix.internal.core;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** The installed plugins as the framework's management windows see and change them. */
public interface CorePluginManagement {

    /** Every installed plugin, the core included. */
    List<PluginInfo> plugins();

    /** More about one installed plugin; empty when it is not installed. */
    Optional<PluginDetails> details(String pluginId);

    /** Enables or disables a plugin, now or at the next start. */
    OperationResult setEnabled(String pluginId, boolean enabled);

    /** Removes a plugin, now or at the next start. */
    OperationResult uninstall(String pluginId);

    /**
     * One installed plugin.
     *
     * @param id plugin id
     * @param name display name, localized where the plugin offers one
     * @param version installed version
     * @param description display description
     * @param state lifecycle state name, such as {@code ENABLED} or {@code LOAD_FAILED}
     * @param desiredState {@code ENABLED} or {@code DISABLED}, as the user set it
     * @param core whether this is the framework itself, which is never updated or removed here
     * @param failure why the plugin did not load, if it did not
     * @param category the market category to list it under
     * @param tags market tags
     * @param authors declared authors
     */
    record PluginInfo(
            String id,
            String name,
            String version,
            String description,
            String state,
            String desiredState,
            boolean core,
            Optional<String> failure,
            Category category,
            List<String> tags,
            List<Author> authors) {
        /**
         * Absent values must be Optional.empty(), never null. List.copyOf takes a snapshot of tags
         * and authors, and it throws on a null list or a null element.
         */
        public PluginInfo {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(description, "description");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(desiredState, "desiredState");
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(category, "category");
            tags = List.copyOf(tags);
            authors = List.copyOf(authors);
        }
    }

    /**
     * A market category as shown.
     *
     * @param id category token, such as {@code mesh-tools}
     * @param label display label
     */
    record Category(String id, String label) {
        /**
         * Both the token and the label are required.
         */
        public Category {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
        }
    }

    /** A declared author. */
    record Author(String name, Optional<String> email) {
        /**
         * An author without an address has Optional.empty() as email, never null.
         */
        public Author {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(email, "email");
        }
    }

    /**
     * An installed plugin with its readme.
     *
     * @param info the plugin
     * @param readme the readme text the plugin ships, if any
     */
    record PluginDetails(PluginInfo info, Optional<String> readme) {
        /**
         * A plugin that ships no readme has Optional.empty(), never null.
         */
        public PluginDetails {
            Objects.requireNonNull(info, "info");
            Objects.requireNonNull(readme, "readme");
        }
    }

    /**
     * How a management operation went.
     *
     * @param accepted whether it was carried out or staged
     * @param code stable outcome code, such as {@code PLUGIN_HOT_APPLIED}
     * @param message human-readable detail
     */
    record OperationResult(boolean accepted, String code, String message) {
        /**
         * Code and message are required; accepted is a primitive and has no null case.
         */
        public OperationResult {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }

        /**
         * An accepted result covers both carried-out and staged changes; only the code tells them
         * apart.
         */
        public static OperationResult accepted(String code, String message) {
            return new OperationResult(true, code, message);
        }

        public static OperationResult rejected(String code, String message) {
            return new OperationResult(false, code, message);
        }
    }
}
