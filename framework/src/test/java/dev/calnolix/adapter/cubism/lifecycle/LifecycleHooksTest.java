/*
 * Drives ProjectFileLifecycleCoordinator with a plugin that declares model hooks and two
 * completion listeners, one of which throws. The expected lists show that every completion reaches
 * the listeners, while only successful ones reach the hooks. Within one completion, listener
 * entries come before the hook error in the log. A throwing listener or hook does not stop the
 * others, and unregistering an owner removes only its hooks.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.sdk.cubism.ProjectContentKind;
import dev.calnolix.sdk.cubism.ProjectContentSnapshot;
import dev.calnolix.sdk.cubism.ProjectFileOperationType;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LifecycleHooksTest {
    /**
     * One shared snapshot with contentId "c1" is used for every completion, so each hook records
     * "c1".
     */
    private static final ProjectContentSnapshot MODEL =
            new ProjectContentSnapshot("c1", "Hiyori", ProjectContentKind.MODEL, List.of("d1"));

    /** A plugin declaring the model hooks; the opened hook fails. */
    public static final class HookedPlugin implements CalnolixPlugin {
        /**
         * Records the hooks that actually ran, separately from the listener and error log.
         */
        final List<String> seen = new ArrayList<>();

        @Override public void init(PluginContext context) { }
        @Override public void enable() { }

        public void onModelOpened(ProjectContentSnapshot model) {
            seen.add("opened " + model.contentId());
            // The failure checks that the coordinator logs the hook error and keeps delivering.
            throw new IllegalStateException("plugin bug");
        }

        public void onModelClosed(ProjectContentSnapshot model) {
            seen.add("closed " + model.contentId());
        }
    }

    @Test
    void successfulModelCompletionsReachHooksAndListenersInOrder() {
        ProjectFileLifecycleCoordinator files = new ProjectFileLifecycleCoordinator();
        List<String> log = new ArrayList<>();
        // This listener throws on every completion and leaves no log entry, yet the next listener
        // still runs each time.
        files.registerCompletionListener(completion -> {
            throw new IllegalStateException("listener bug");
        });
        files.registerCompletionListener(completion -> log.add("listener " + completion.request().operation()));
        HookedPlugin plugin = new HookedPlugin();
        PluginEventOwnerKey owner = new PluginEventOwnerKey("p", 1);
        // Hooks are registered under the owner key, and the same key removes them below.
        files.registerHooks(owner, List.of(plugin), new RecordingLogger(log));

        // A successful OPEN: the listener logs "listener OPEN", the opened hook records c1 and
        // throws, and the error is logged.
        files.publishCompletion(completion(ProjectFileOperationType.OPEN, true));
        // A failed CLOSE reaches only the listener, which is why "closed c1" appears just once.
        files.publishCompletion(completion(ProjectFileOperationType.CLOSE, false));
        files.publishCompletion(completion(ProjectFileOperationType.CLOSE, true));
        // After this, the last CLOSE reaches the listener but not the plugin.
        files.unregisterHooks(owner);
        files.publishCompletion(completion(ProjectFileOperationType.CLOSE, true));

        assertEquals(List.of("opened c1", "closed c1"), plugin.seen);
        assertEquals(List.of("listener OPEN", "error Lifecycle hook onModelOpened failed", "listener CLOSE",
                "listener CLOSE", "listener CLOSE"), log);
    }

    /**
     * Builds a MODEL completion with the given operation and success flag, always carrying the
     * shared snapshot.
     */
    private static ProjectFileLifecycleCoordinator.Completion completion(ProjectFileOperationType type, boolean ok) {
        return new ProjectFileLifecycleCoordinator.Completion(
                new ProjectFileLifecycleCoordinator.Request(ProjectContentKind.MODEL, type), ok, Optional.of(MODEL));
    }

    /**
     * Only errors are recorded, and both overloads write the same text, so a cause never changes
     * the log.
     */
    private record RecordingLogger(List<String> log) implements PluginLogger {
        @Override public void debug(String message) { }
        @Override public void info(String message) { }
        @Override public void warn(String message) { }
        @Override public void error(String message) { log.add("error " + message); }
        @Override public void error(String message, Throwable cause) { log.add("error " + message); }
    }
}
