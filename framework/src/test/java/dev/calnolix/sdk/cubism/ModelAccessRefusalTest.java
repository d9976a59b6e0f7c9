package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class ModelAccessRefusalTest {
    /** Plugins catch IllegalStateException around active() and show their no-model status. */
    @Test
    void anUnavailableModelAccessRefusesAsNoModel() {
        assertThrows(IllegalStateException.class, CubismModelAccess.unavailable()::active);
    }
}
