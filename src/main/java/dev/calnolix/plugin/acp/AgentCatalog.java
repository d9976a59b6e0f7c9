/*
 * Fixed, ordered list of the agent profiles the chat window offers, with lookup by id.
 */
package dev.calnolix.plugin.acp;

import java.util.List;
import java.util.Optional;

/** The coding agents the chat window knows how to find and start. */
final class AgentCatalog {
    /**
     * Each agent is found by its ACP adapter first, then by its own CLI, which
     * {@link NativeAgentTransport} drives in the agent's native protocol.
     */
    private static final List<AgentProfile> PROFILES = List.of(
            new AgentProfile("codex", "Codex", List.of("codex-acp", "codex"), List.of(), AgentProtocol.CODEX),
            new AgentProfile("claude", "Claude Code", List.of("claude-code-acp", "claude"), List.of(),
                    AgentProtocol.CLAUDE),
            new AgentProfile("pi", "Pi", List.of("pi"), List.of(), AgentProtocol.PI));

    private AgentCatalog() {
    }

    static List<AgentProfile> profiles() {
        return PROFILES;
    }

    static Optional<AgentProfile> find(String id) {
        // Ids must match exactly, including case. An unknown or null id gives an empty Optional,
        // because equals is called on each profile's id.
        return PROFILES.stream().filter(profile -> profile.id().equals(id)).findFirst();
    }
}
