/*
 * Record whose compact constructor rejects a null id, name or protocol and copies both lists, so a
 * profile cannot change after it is built.
 */
package dev.calnolix.plugin.acp;

import java.util.List;
import java.util.Objects;

/**
 * One agent the chat window offers.
 *
 * @param id                   stable id, also the name of its icon {@code /icons/agents/<id>.png}
 * @param name                 display name
 * @param executableCandidates executable names searched for, in order of preference
 * @param arguments            arguments that start an ACP executable in ACP mode
 * @param nativeProtocol       the protocol of the agent's own CLI, or ACP when it has none
 */
record AgentProfile(String id, String name, List<String> executableCandidates, List<String> arguments,
                    AgentProtocol nativeProtocol) {
    AgentProfile {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        // An empty candidate list is accepted; a profile built that way has no executable to look
        // for.
        executableCandidates = List.copyOf(executableCandidates);
        arguments = List.copyOf(arguments);
        Objects.requireNonNull(nativeProtocol, "nativeProtocol");
    }
}
