/*
 * Immutable description of an agent process to start: its command line, working directory, extra
 * environment and stdio protocol. The shorter constructors default the protocol to ACP and the
 * environment to nothing extra.
 */
package dev.calnolix.plugin.acp;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How to start an agent process.
 *
 * @param command          executable and arguments
 * @param workingDirectory directory the process starts in; native agents keep their session files
 *                         under it
 * @param environment      variables added to the inherited environment
 * @param protocol         protocol the process speaks on stdio
 */
record AgentLaunchSpec(List<String> command, Path workingDirectory, Map<String, String> environment,
                       AgentProtocol protocol) {
    AgentLaunchSpec {
        // The command is copied before the emptiness check, so later changes to the caller's list
        // cannot reach it, and a null list or element fails inside List.copyOf.
        command = List.copyOf(command);
        if (command.isEmpty()) {
            throw new IllegalArgumentException("command must not be empty");
        }
        Objects.requireNonNull(workingDirectory, "workingDirectory");
        // The environment is copied in the same way, so the map later passed to ProcessBuilder
        // cannot change after construction.
        environment = Map.copyOf(environment);
        Objects.requireNonNull(protocol, "protocol");
    }

    /** An ACP process. */
    AgentLaunchSpec(List<String> command, Path workingDirectory, Map<String, String> environment) {
        this(command, workingDirectory, environment, AgentProtocol.ACP);
    }

    /** An ACP process with the inherited environment. */
    AgentLaunchSpec(List<String> command, Path workingDirectory) {
        this(command, workingDirectory, Map.of());
    }
}
