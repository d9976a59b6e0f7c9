package dev.calnolix.update;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Finds live processes that run this installation's agent, so files are never replaced under a
 * running Cubism. A process counts when its command line loads {@code <root>/calnolix-agent.jar}
 * with {@code -javaagent}, a relative path taken from that process's working folder (or, where
 * that folder can't be read, naming a jar of the agent's name); this process itself never counts.
 */
final class FrameworkUpdateProcessGuard {
    private static final String AGENT_OPTION = "-javaagent:";

    private FrameworkUpdateProcessGuard() {
    }

    static boolean inUse(Path root) throws IOException, InterruptedException {
        Path agent = root.toAbsolutePath().normalize().resolve("calnolix-agent.jar");
        long self = ProcessHandle.current().pid();
        for (ProcessHandle process : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Process inspection interrupted");
            }
            if (process.pid() != self && process.isAlive()
                    && loadsAgent(arguments(process.info()), agent, process.pid())) {
                return true;
            }
        }
        return false;
    }

    private static List<String> arguments(ProcessHandle.Info info) {
        Optional<String[]> arguments = info.arguments();
        if (arguments.isPresent()) {
            return List.of(arguments.get());
        }
        // Where only the joined command line is known, its space-separated words are inspected;
        // an agent option is also tried together with the words after it, as its path may hold spaces.
        List<String> words = new ArrayList<>();
        info.commandLine().ifPresent(line -> {
            String[] parts = line.split(" ");
            for (int i = 0; i < parts.length; i++) {
                words.add(parts[i]);
                if (parts[i].startsWith(AGENT_OPTION)) {
                    String joined = parts[i];
                    for (int j = i + 1; j < parts.length; j++) {
                        joined = joined + " " + parts[j];
                        words.add(joined);
                    }
                }
            }
        });
        return words;
    }

    private static boolean loadsAgent(List<String> arguments, Path agent, long pid) {
        for (String argument : arguments) {
            if (!argument.startsWith(AGENT_OPTION)) {
                continue;
            }
            String value = argument.substring(AGENT_OPTION.length());
            int options = value.indexOf('=');
            String jar = options < 0 ? value : value.substring(0, options);
            try {
                Path path = Path.of(jar);
                if (!path.isAbsolute()) {
                    // A relative path names a jar in the process's own working folder. Where that
                    // folder can't be read, a jar of the agent's name counts, so an update waits.
                    try {
                        path = Path.of("/proc", Long.toString(pid), "cwd").toRealPath().resolve(path);
                    } catch (IOException unknownFolder) {
                        path = agent.getFileName().equals(path.getFileName()) ? agent : path;
                    }
                }
                if (path.toAbsolutePath().normalize().equals(agent)) {
                    return true;
                }
            } catch (InvalidPathException unusable) {
                // Not a path this installation could have written.
            }
        }
        return false;
    }
}
