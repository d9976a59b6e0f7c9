/*
 * Drives plugin UI contributions through a host lifecycle that numbers each connection by
 * generation. A plugin's registry holds its contributions and binds to the
 * EditorUiContributionAuthority. They appear on a provider surface only while the lifecycle
 * reports that surface's family ready, and they are shown again after a reconnect with a new
 * generation. Surface is a fake provider that writes "generation:descriptor" lines into the shared
 * host list and removes them on withdrawal, so host mirrors what is on screen. Tests also cover
 * stale providers, retried failing closes and the localization rules for labels.
 */
package dev.calnolix.ui.contribution;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EditorUiFamily;
import dev.calnolix.ui.host.RuntimeEditorUiHostLifecycle;
import dev.calnolix.ui.provider.EditorUiProviderInstaller;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditorUiContributionTeardownTest {
    private final RuntimeEditorUiHostLifecycle lifecycle = new RuntimeEditorUiHostLifecycle();
    private final EditorUiContributionAuthority authority = new EditorUiContributionAuthority(lifecycle);
    private final List<String> host = new ArrayList<>();

    /** A host surface that records what is on it. */
    private final class Surface implements EditorUiContributionProvider {
        private final EditorUiProviderAdmission admission;
        /**
         * failingCloses counts how many upcoming close calls throw; because it is
         * post-decremented, a value of 1 makes exactly the first close fail.
         */
        private int failingCloses;

        private Surface(EditorUiFamily family, long generation) {
            admission = new EditorUiProviderAdmission(family, generation, Optional.empty());
        }

        @Override
        public EditorUiProviderAdmission admission() {
            return admission;
        }

        @Override
        public Registration contribute(EditorUiContribution contribution) {
            String shown = admission.generation() + ":" + contribution.descriptor();
            host.add(shown);
            // Withdrawal removes the exact string that was added, so dropping one contribution
            // removes only its own line.
            return () -> host.remove(shown);
        }

        @Override
        public void close() {
            if (failingCloses-- > 0) {
                throw new IllegalStateException("host busy");
            }
            host.add("closed " + admission.generation());
        }
    }

    private static final class Registry extends PluginContributionRegistry {
        private Registry() {
            super("a.plugin", EditorUiFamily.TOP_MENU);
        }

        /**
         * The label is built from the id, so with Labels bound "a" is shown as "A".
         */
        private Registration add(String id, int order) {
            return contribute(id, order, label(id));
        }
    }

    /**
     * Follows the order the lifecycle needs: mark the generation connected, install the surfaces,
     * then mark ready only the families the installation reports.
     */
    private EditorUiProviderInstaller.Installation connect(long generation, Surface... surfaces) {
        lifecycle.connected(generation);
        EditorUiProviderInstaller.Installation installation =
                EditorUiProviderInstaller.install(generation, authority, List.of(surfaces));
        lifecycle.ready(generation, installation.readyFamilies());
        return installation;
    }

    @Test
    void contributionsAreShownInOrderOnlyWhileTheirFamilyIsReadyAndSurviveReconnects() throws Exception {
        Registry registry = new Registry();
        registry.bindLocalization(new Labels());
        registry.add("b", 2);
        Registration first = registry.add("a", 1);
        // Contributions made before binding, and before any surface is connected, are held back,
        // so nothing is shown yet.
        registry.bind(authority);
        assertEquals(List.of(), host);

        EditorUiProviderInstaller.Installation one = connect(1, new Surface(EditorUiFamily.TOP_MENU, 1));
        // Shown by order value rather than call order: "a" with order 1 comes before "b" with
        // order 2.
        assertEquals(List.of("1:A", "1:B"), host);
        assertTrue(registry.isAvailable());

        one.close();
        // Closing the installation withdraws both contribution lines, leaving only the surface's
        // own close record, and the registry becomes unavailable.
        assertEquals(List.of("closed 1"), host);
        assertFalse(registry.isAvailable());

        host.clear();
        EditorUiProviderInstaller.Installation two = connect(2, new Surface(EditorUiFamily.TOP_MENU, 2));
        first.close();
        registry.add("c", 0);
        // Changes made while connected go straight to the surface: "A" is removed and "C" is
        // appended after "B" even though its order is 0, because host records lines as they
        // arrive.
        assertEquals(List.of("2:B", "2:C"), host);
        two.close();
        assertEquals(List.of("closed 2"), host);
    }

    @Test
    void providersOfAnotherGenerationAreRefusedAndFailedClosesAreRetried() throws Exception {
        Surface stale = new Surface(EditorUiFamily.TOP_MENU, 1);
        Surface current = new Surface(EditorUiFamily.CONTEXT_MENU, 2);
        // The generation-2 surface fails its first close, and the generation-1 surface does not
        // match the connected generation, so only CONTEXT_MENU becomes ready.
        current.failingCloses = 1;
        EditorUiProviderInstaller.Installation installation = connect(2, stale, current);
        assertEquals(Set.of(EditorUiFamily.CONTEXT_MENU), installation.readyFamilies());

        // The first close throws; calling close again retries that surface, which now succeeds,
        // and leaves no family ready.
        assertThrows(IllegalStateException.class, installation::close);
        installation.close();
        assertEquals(List.of("closed 2"), host);
        assertEquals(Set.of(), installation.readyFamilies());
    }

    @Test
    void labelsNeedASettledLocalizationAndClosingTheAuthorityTakesEverythingOff() throws Exception {
        Registry registry = new Registry();
        // Adding before localization is settled throws. lockWithoutLocalization settles it with no
        // localization, which then refuses a later bindLocalization and makes the label the raw
        // id, shown as "1:x".
        assertThrows(IllegalStateException.class, () -> registry.add("x", 0));
        registry.lockWithoutLocalization();
        assertThrows(IllegalStateException.class, () -> registry.bindLocalization(new Labels()));
        registry.bind(authority);
        registry.add("x", 0);
        // A second contribution with the same id is refused even with a different order.
        assertThrows(IllegalStateException.class, () -> registry.add("x", 1));
        connect(1, new Surface(EditorUiFamily.TOP_MENU, 1));
        assertEquals(List.of("1:x"), host);

        // Closing the authority withdraws every shown contribution and makes the registry refuse
        // further adds.
        authority.close();
        assertEquals(List.of(), host);
        assertThrows(IllegalStateException.class, () -> registry.add("y", 0));
    }

    /**
     * Labels claims every key and renders it upper-cased, which makes the descriptor in host easy
     * to tell apart from the raw id.
     */
    private static final class Labels implements PluginLocalization {
        @Override
        public Locale locale() {
            return Locale.ROOT;
        }

        @Override
        public boolean contains(String key) {
            return true;
        }

        @Override
        public String text(String key) {
            return key.toUpperCase(Locale.ROOT);
        }
    }
}
