/*
 * Checks two isolation rules. First, the parent loader given to plugins resolves SDK and platform
 * classes but hides kernel classes and framework resources. Second, a guard's wrapped context
 * stops forwarding SDK calls once fenced, yet still lets registrations made before the fence be
 * closed. The second test builds its logger and context from dynamic proxies, so every call that
 * reaches them is recorded.
 */
package dev.calnolix.kernel;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a plugin's class loader may see, and how its SDK calls are fenced when it ends. */
class PluginIsolationTest {

    @Test
    void pluginParentPassesTheSdkAndHidesTheFramework() {
        // Both class loading and resource lookup are filtered. The kernel class, its .class file
        // and the framework message bundle are all hidden, while SDK and java.util classes still
        // load.
        ClassLoader parent = PluginParentBoundary.denyImplementationNamespaces(getClass().getClassLoader());

        assertDoesNotThrow(() -> parent.loadClass("dev.calnolix.sdk.plugin.CalnolixPlugin"));
        assertDoesNotThrow(() -> parent.loadClass("java.util.List"));
        assertThrows(ClassNotFoundException.class, () -> parent.loadClass("dev.calnolix.kernel.KernelLog"));
        assertNull(parent.getResource("dev/calnolix/kernel/KernelLog.class"));
        assertNull(parent.getResource("META-INF/calnolix/i18n/messages.properties"));
    }

    @Test
    void fencedGenerationRefusesSdkCallsButStillReleasesWhatItHolds() {
        List<String> logged = new ArrayList<>();
        // Records the first argument of each call, so logged lists only messages that got through
        // the guard.
        PluginLogger logger = (PluginLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PluginLogger.class}, (proxy, method, args) -> {
                    logged.add(String.valueOf(args[0]));
                    return null;
                });
        List<String> closed = new ArrayList<>();
        // Every registration hands back a Registration whose close records the action id.
        ActionRegistry actions = (id, action) -> () -> closed.add(id);
        PluginContext context = (PluginContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PluginContext.class},
                (proxy, method, args) -> method.getName().equals("logger") ? logger : actions);
        PluginGenerationGuard guard = new PluginGenerationGuard("test.plugin");
        PluginContext guarded = guard.wrap(context);
        // Taken before the fence, showing that objects handed out earlier are guarded too, not
        // only the context.
        PluginLogger held = guarded.logger();
        held.info("live");
        Registration registration = guarded.actions().register("open", null);

        guard.fence();

        assertThrows(IllegalStateException.class, () -> held.info("after fence"));
        // Closing after the fence still reaches the underlying registration, so the plugin's
        // holdings can be released.
        registration.close();
        assertEquals(List.of("open"), closed);
        assertThrows(IllegalStateException.class, guarded::logger);
        assertEquals(List.of("live"), logged);
        // After the fence and the release, drained reports true, while a guard that was never
        // fenced reports false.
        assertTrue(guard.drained());
        assertFalse(new PluginGenerationGuard("other").drained());
    }
}
