package dev.calnolix.plugin.parametersync.service;

import dev.calnolix.plugin.parametersync.domain.ProgrammaticSuppressionGuard;
import dev.calnolix.plugin.parametersync.domain.SyncRuleSet;
import dev.calnolix.sdk.cubism.model.Parameter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Core synchronization engine for the parameter-sync plugin.
 * Plans and executes fractional parameter value propagation across all synchronized parameters.
 */
public final class ParameterSyncEngine {
    /**
     * Marked by executeSync before each write it makes. The same instance is returned by
     * suppressionGuard().
     */
    private final ProgrammaticSuppressionGuard suppressionGuard;

    public ParameterSyncEngine() {
        this(new ProgrammaticSuppressionGuard());
    }

    public ParameterSyncEngine(ProgrammaticSuppressionGuard suppressionGuard) {
        this.suppressionGuard = Objects.requireNonNull(suppressionGuard, "suppressionGuard");
    }

    public ProgrammaticSuppressionGuard suppressionGuard() {
        return suppressionGuard;
    }

    /**
     * A planned set of target parameter values.
     *
     * @param triggerId     The ID of the parameter that was changed by the user.
     * @param triggerValue  The new value assigned to the triggered parameter.
     * @param plannedValues A map of target parameter IDs to their synchronized planned values.
     */
    public record SyncPlan(
            String triggerId,
            float triggerValue,
            Map<String, Float> plannedValues
    ) {
        public boolean isEmpty() {
            return plannedValues.isEmpty();
        }
    }

    /**
     * Plans the synchronized value updates for all parameters in the rule set based on the changed parameter.
     * Computes the mapping ratio from the changed parameter's min/max boundaries.
     *
     * @param changedParamId The ID of the parameter whose value was changed.
     * @param newValue       The new absolute value assigned to the changed parameter.
     * @param ruleSet        The rule set defining which parameters are synchronized.
     * @param parameterLookup A function to retrieve a live Parameter instance given its string ID.
     * @return The computed [SyncPlan] with synchronized parameter updates.
     */
    public SyncPlan planSync(
            String changedParamId,
            float newValue,
            SyncRuleSet ruleSet,
            Function<String, Optional<Parameter>> parameterLookup
    ) {
        Objects.requireNonNull(changedParamId, "changedParamId");
        Objects.requireNonNull(ruleSet, "ruleSet");
        Objects.requireNonNull(parameterLookup, "parameterLookup");

        // Gate: global toggle enabled, trigger in rule set, and at least 2 parameters synchronized
        if (!ruleSet.isGlobalEnabled() || !ruleSet.isSynchronized(changedParamId) || ruleSet.synchronizedCount() < 2) {
            // Every skipped case returns the trigger with no targets, so callers check isEmpty()
            // rather than null.
            return new SyncPlan(changedParamId, newValue, Map.of());
        }

        Optional<Parameter> changedParamOpt = parameterLookup.apply(changedParamId);
        if (changedParamOpt.isEmpty()) {
            return new SyncPlan(changedParamId, newValue, Map.of());
        }

        Parameter changedParam = changedParamOpt.get();
        float min = changedParam.getMinimumValue();
        float max = changedParam.getMaximumValue();
        float range = max - min;

        float t;
        if (Math.abs(range) < 0.000001f) {
            // Trigger range is zero (min == max), cannot map a fractional ratio.
            // Default targets fractional mapping ratio to center (t = 0.5f).
            t = 0.5f;
        } else {
            // Clamp new value within [min, max] range to maintain accurate ratio
            float clamped = Math.max(min, Math.min(max, newValue));
            // Example: trigger [-30, 30] and newValue 15 give t = 45 / 60 = 0.75. A value of 40
            // clamps to 30, giving t = 1.
            t = (clamped - min) / range;
        }

        Map<String, Float> plannedValues = new LinkedHashMap<>();
        // Targets keep the iteration order of synchronizedIds(). Ids the lookup cannot resolve are
        // dropped, so a plan can be empty even after passing the gate.
        for (String targetId : ruleSet.synchronizedIds()) {
            // Skip the triggered parameter itself
            if (targetId.equals(changedParamId)) {
                continue;
            }

            Optional<Parameter> targetOpt = parameterLookup.apply(targetId);
            if (targetOpt.isEmpty()) {
                continue;
            }

            Parameter targetParam = targetOpt.get();
            float tgtMin = targetParam.getMinimumValue();
            float tgtMax = targetParam.getMaximumValue();

            // Scale and compute target value: value = targetMin + t * (targetMax - targetMin)
            float computedVal = tgtMin + (t * (tgtMax - tgtMin));
            plannedValues.put(targetId, computedVal);
        }

        // executeSync returns this same read-only map to its callers.
        return new SyncPlan(changedParamId, newValue, Collections.unmodifiableMap(plannedValues));
    }

    /**
     * Plans and immediately executes the synchronized parameter values on the live model.
     * Leverages [ProgrammaticSuppressionGuard] to prevent infinite recursive events.
     *
     * @param changedParamId The ID of the parameter whose value was changed.
     * @param newValue       The new absolute value assigned to the changed parameter.
     * @param ruleSet        The rule set defining which parameters are synchronized.
     * @param parameterLookup A function to retrieve a live Parameter instance given its string ID.
     * @return The map of parameter IDs and their newly synchronized values.
     */
    public Map<String, Float> executeSync(
            String changedParamId,
            float newValue,
            SyncRuleSet ruleSet,
            Function<String, Optional<Parameter>> parameterLookup
    ) {
        SyncPlan plan = planSync(changedParamId, newValue, ruleSet, parameterLookup);
        if (plan.isEmpty()) {
            return Map.of();
        }

        for (Map.Entry<String, Float> entry : plan.plannedValues().entrySet()) {
            String targetId = entry.getKey();
            float targetVal = entry.getValue();

            // The parameter is looked up again at write time. An id that no longer resolves is
            // skipped without a write.
            Optional<Parameter> targetOpt = parameterLookup.apply(targetId);
            if (targetOpt.isPresent()) {
                Parameter targetParam = targetOpt.get();
                // Only write if the value actually changes to avoid unnecessary events
                if (Math.abs(targetParam.getValue() - targetVal) < 0.0001f) {
                    continue;
                }

                // 1. Mark programmatic suppression before invoking write
                suppressionGuard.markProgrammaticWrite(targetId, targetVal);

                // 2. Perform write to live model
                try {
                    targetParam.setValue(targetVal);
                } catch (RuntimeException ignored) {
                    // Graceful fallback for read-only properties or model closures
                }
            }
        }

        // This is the full plan, not only what was written. It includes unchanged, unresolved and
        // failed targets.
        return plan.plannedValues();
    }
}
