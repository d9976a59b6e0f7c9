/*
 * The ways the client can talk to an agent executable, with each native protocol tied to the CLI
 * file name that identifies it. forExecutable chooses the protocol for an executable it has found
 * by comparing the bare file name with the native CLI name of its profile.
 */
package dev.calnolix.plugin.acp;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/**
 * How the client talks to an agent executable: ACP over stdio, or one of the native CLI protocols
 * that {@link NativeAgentTransport} presents as ACP.
 */
enum AgentProtocol {
    ACP(null),
    CODEX("codex"),
    CLAUDE("claude"),
    PI("pi");

    /** File name, without extension, of the CLI that speaks this native protocol. */
    private final String nativeExecutable;

    AgentProtocol(String nativeExecutable) {
        this.nativeExecutable = nativeExecutable;
    }

    /**
     * The profile's native protocol when the executable is that protocol's CLI; ACP for anything
     * else the profile lists, such as its ACP adapter. {@code codex} is CODEX, {@code codex-acp} is
     * ACP.
     */
    static AgentProtocol forExecutable(AgentProfile profile, Path executable) {
        Objects.requireNonNull(profile, "profile");
        // The name is lowercased, so Codex.EXE still matches codex.
        var name = Objects.requireNonNull(executable, "executable").getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Windows launchers carry an extension: claude.cmd, codex.exe.
        if (dot > 0 && name.substring(dot).matches("\\.(exe|cmd|bat|ps1)")) {
            name = name.substring(0, dot);
        }
        var nativeProtocol = profile.nativeProtocol();
        // For example, claude.cmd becomes claude and gives CLAUDE under the Claude profile, while
        // claude-code-acp stays ACP. A profile whose native protocol is ACP always gives ACP.
        return nativeProtocol != ACP && name.equals(nativeProtocol.nativeExecutable) ? nativeProtocol : ACP;
    }
}
