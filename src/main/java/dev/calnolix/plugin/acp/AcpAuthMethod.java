/*
 * Describes one way of authenticating, with its display text, its kind and the arguments and
 * environment that go with it. The constructor normalises every field, so the other code can use
 * them without null checks.
 */
package dev.calnolix.plugin.acp;

import java.util.List;
import java.util.Map;
import java.util.Objects;

record AcpAuthMethod(String id, String name, String description, AcpAuthMethod.Kind kind,
                     List<String> args, Map<String, String> env) {

    enum Kind { AGENT, TERMINAL }

    /**
     * The id must be non-null, non-blank and at most 512 characters. Other null fields become
     * empty values or the AGENT kind, and the collections are copied into unmodifiable ones that
     * throw on null elements.
     */
    AcpAuthMethod {
        id = Objects.requireNonNull(id, "id");
        if (id.isBlank() || id.length() > 512) {
            throw new IllegalArgumentException("auth method id is invalid");
        }
        name = Objects.requireNonNullElse(name, "");
        description = Objects.requireNonNullElse(description, "");
        kind = Objects.requireNonNullElse(kind, Kind.AGENT);
        args = List.copyOf(Objects.requireNonNullElse(args, List.of()));
        env = Map.copyOf(Objects.requireNonNullElse(env, Map.of()));
    }

    String displayName() {
        return name.isBlank() ? id : name;
    }
}
