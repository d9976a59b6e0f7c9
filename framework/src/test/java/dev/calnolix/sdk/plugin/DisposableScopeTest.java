/*
 * Checks the teardown rules of DisposableScope. close runs registered resources newest first and
 * keeps going when one throws. It rethrows the first failure with later ones attached as
 * suppressed, and a second close does nothing. A Registration can close its resource early exactly
 * once, and a sealed or closed scope refuses new resources without running them.
 */
package dev.calnolix.sdk.plugin;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DisposableScopeTest {

    @Test
    void closeRunsInReverseOrderPastFailuresAndOnlyOnce() {
        DisposableScope scope = new DisposableScope();
        List<String> closed = new ArrayList<>();
        IOException first = new IOException("first");
        scope.register(() -> closed.add("a"));
        scope.register(() -> {
            closed.add("b");
            throw new IllegalStateException("second");
        });
        scope.register(() -> {
            closed.add("c");
            throw first;
        });

        // The last resource registered runs first and throws the IOException, so that becomes the
        // primary failure. The IllegalStateException from "b" comes after it and is only reachable
        // through getSuppressed.
        IOException thrown = assertThrows(IOException.class, scope::close);
        assertSame(first, thrown);
        assertEquals("second", thrown.getSuppressed()[0].getMessage());
        assertEquals(List.of("c", "b", "a"), closed);
        // A repeated close must neither throw nor run any resource again; the size check after it
        // proves no entry was appended.
        assertDoesNotThrowAgain(scope);
        assertEquals(3, closed.size());
    }

    @Test
    void registrationClosesEarlyOnceEvenWhenTheResourceClosesItsOwnRegistration() throws Exception {
        DisposableScope scope = new DisposableScope();
        List<String> closed = new ArrayList<>();
        Registration[] own = new Registration[1];
        own[0] = scope.register(() -> {
            closed.add("self");
            // The resource closes its own registration while that registration is already closing
            // it, so this reentrant call must not run it a second time.
            own[0].close();
        });
        own[0].close();
        own[0].close();
        scope.close();
        assertEquals(List.of("self"), closed);
    }

    @Test
    void sealedOrClosedScopeRefusesWithoutClosingTheResource() throws Exception {
        DisposableScope scope = new DisposableScope();
        List<String> closed = new ArrayList<>();
        scope.register(() -> closed.add("kept"));
        scope.seal();
        assertTrue(scope.isSealed());
        // register on a sealed scope throws without ever invoking the refused lambda, which is why
        // closed is still empty afterwards.
        assertThrows(IllegalStateException.class, () -> scope.register(() -> closed.add("refused")));
        assertEquals(List.of(), closed);
        scope.close();
        assertEquals(List.of("kept"), closed);
        assertThrows(IllegalStateException.class, () -> scope.register(() -> closed.add("late")));
    }

    /**
     * close declares a checked exception, since it rethrowed the IOException above, so any
     * exception here is wrapped in AssertionError to fail the test.
     */
    private static void assertDoesNotThrowAgain(DisposableScope scope) {
        try {
            scope.close();
        } catch (Exception unexpected) {
            throw new AssertionError(unexpected);
        }
    }
}
