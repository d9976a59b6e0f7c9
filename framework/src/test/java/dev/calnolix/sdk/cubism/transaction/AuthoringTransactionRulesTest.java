package dev.calnolix.sdk.cubism.transaction;

import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthoringTransactionRulesTest {
    @Test
    void committedAndUnchangedCountAsSuccessOthersDoNot() {
        assertTrue(result(AuthoringTransactionOutcome.COMMITTED).successful());
        assertTrue(result(AuthoringTransactionOutcome.NO_CHANGE).successful());
        assertFalse(result(AuthoringTransactionOutcome.ROLLED_BACK).successful());
        assertFalse(result(AuthoringTransactionOutcome.RECOVERY_FAILED).successful());
    }

    @Test
    void unavailableServiceRunsNothingAndReportsUnavailable() {
        var ran = new AtomicBoolean();
        var result = AuthoringTransactionService.unavailable().execute(AuthoringTransactionOptions.of("Edit"), () -> {
            ran.set(true);
            return 1;
        });
        assertFalse(ran.get());
        assertEquals(AuthoringTransactionOutcome.UNAVAILABLE, result.outcome());
        assertThrows(IllegalArgumentException.class, () -> AuthoringTransactionOptions.of(" "));
    }

    private static AuthoringTransactionResult<String> result(AuthoringTransactionOutcome outcome) {
        return new AuthoringTransactionResult<>(outcome, Optional.empty(), Optional.empty(), Optional.empty());
    }
}
