/*
 * Expresses a planner's answer as one of two sealed variants. Admitted carries a non-null plan;
 * Rejected carries a reason key held to the same lowercase key grammar as option identifiers.
 */
package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Outcome of a {@link ProtectedExportPlanner}.
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public sealed interface ProtectedExportPlanResult
        permits ProtectedExportPlanResult.Admitted, ProtectedExportPlanResult.Rejected {
    @CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
            "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
    record Admitted(ProtectedExportPlan plan) implements ProtectedExportPlanResult {
        public Admitted { plan = Objects.requireNonNull(plan, "plan"); }
    }

    @CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
            "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
    record Rejected(String reasonKey) implements ProtectedExportPlanResult {
        private static final int MAX_KEY_LENGTH = 128;

        public Rejected {
            Objects.requireNonNull(reasonKey, "reasonKey");
            // An empty key fails the pattern, which needs at least one character, so it throws
            // IllegalArgumentException rather than passing; plan.cycle passes while Plan.Cycle is
            // rejected.
            if (reasonKey.length() > MAX_KEY_LENGTH || !reasonKey.matches("[a-z0-9][a-z0-9._-]{0,127}")) {
                throw new IllegalArgumentException("reasonKey must be a lowercase key");
            }
        }
    }
}
