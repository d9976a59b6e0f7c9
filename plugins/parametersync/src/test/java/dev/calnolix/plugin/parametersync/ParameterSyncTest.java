/*
 * Checks the parameter sync engine and the sync modes on parameters that report only a range.
 * parameter builds a proxy Parameter that answers only its minimum and maximum, and the engine
 * looks parameters up through a function over a map of those proxies.
 */
package dev.calnolix.plugin.parametersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.plugin.parametersync.domain.SyncMode;
import dev.calnolix.plugin.parametersync.domain.SyncRuleSet;
import dev.calnolix.plugin.parametersync.service.ParameterSyncEngine;
import dev.calnolix.sdk.cubism.model.Parameter;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ParameterSyncTest {

    @Test
    void changedParameterMovesTheOthersToTheSameFractionOfTheirRange() {
        // ParamAngleX at 15 in [-30, 30] sits at (15 + 30) / 60 = 0.75 of its range. So BodyX goes
        // to -10 + 0.75 x 20 = 5 and Eye to 0.75, and the changed parameter itself is not in the
        // plan.
        Map<String, Parameter> parameters = Map.of(
                "ParamAngleX", parameter(-30, 30), "ParamBodyX", parameter(-10, 10), "ParamEye", parameter(0, 1));
        SyncRuleSet rules = new SyncRuleSet(Set.of("ParamAngleX", "ParamBodyX", "ParamEye"), true);

        ParameterSyncEngine.SyncPlan plan = new ParameterSyncEngine()
                .planSync("ParamAngleX", 15f, rules, id -> Optional.ofNullable(parameters.get(id)));

        assertEquals(Map.of("ParamBodyX", 5f, "ParamEye", 0.75f), plan.plannedValues());
        // With the rule set disabled globally, the same change plans nothing.
        rules.setGlobalEnabled(false);
        assertTrue(new ParameterSyncEngine()
                .planSync("ParamAngleX", 15f, rules, id -> Optional.ofNullable(parameters.get(id))).isEmpty());
    }

    @Test
    void syncModesMapAndClampIntoTheTargetRange() {
        // 15 in [-30, 30] is 0.75 of the range; inverted, it becomes 0.25 in [0, 1].
        assertEquals(0.25f, SyncMode.NORMALIZED_INVERTED.computeTarget(15, -30, 30, 0, 1, 1, 0));
        // For the same source, DIRECT yields 1, the top of [0, 1].
        assertEquals(1f, SyncMode.DIRECT.computeTarget(15, -30, 30, 0, 1, 1, 0));
        // The ratio result for a source of 3 is 5, the top of the target range [-5, 5].
        assertEquals(5f, SyncMode.RATIO.computeTarget(3, -30, 30, -5, 5, 2, 1));
        // computeSource maps back: 0.75 of [0, 1] gives -30 + 0.75 x 60 = 15.
        assertEquals(15f, SyncMode.NORMALIZED_RANGE.computeSource(0.75f, -30, 30, 0, 1, 1, 0));
    }

    private static Parameter parameter(float min, float max) {
        // Any call other than the two range getters throws, so the test fails if the engine reads
        // anything else.
        return (Parameter) Proxy.newProxyInstance(Parameter.class.getClassLoader(), new Class<?>[] {Parameter.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getMinimumValue" -> min;
                    case "getMaximumValue" -> max;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
