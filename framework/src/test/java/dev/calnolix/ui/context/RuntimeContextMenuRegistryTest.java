/*
 * Checks that a plugin's context menu registry treats an id and a location together as the key.
 * The same id may appear in several menus, but a second entry with that id in one menu is refused
 * with IllegalStateException until the first registration is closed.
 */
package dev.calnolix.ui.context;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry.ContextMenuContribution;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry.Location;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry.ObjectKind;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RuntimeContextMenuRegistryTest {

    /**
     * Every entry shares id, action, label, kinds and order and differs only in location, so any
     * refusal can come only from the id and location together.
     */
    private static ContextMenuContribution entry(Location location) {
        return new ContextMenuContribution("generate", "a.action", "Generate", null, location,
                Set.of(ObjectKind.ART_MESH), 100);
    }

    @Test
    void oneIdStandsInSeveralMenusButTwiceInOneMenuIsRefusedUntilWithdrawn() {
        RuntimeContextMenuRegistry registry = new RuntimeContextMenuRegistry("a.plugin");
        Registration partTab = registry.contribute(entry(Location.PART_TAB));
        assertDoesNotThrow(() -> registry.contribute(entry(Location.DEFORMER_TAB)));
        assertThrows(IllegalStateException.class, () -> registry.contribute(entry(Location.PART_TAB)));
        partTab.close();
        assertDoesNotThrow(() -> registry.contribute(entry(Location.PART_TAB)));
    }
}
