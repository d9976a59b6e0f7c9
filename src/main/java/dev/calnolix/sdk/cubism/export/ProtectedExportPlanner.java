package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;

/**
 * Host planner that turns a {@link ProtectedExportCensus} into a protected-export plan.
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
@FunctionalInterface
public interface ProtectedExportPlanner {
    // Returns either Admitted with a plan or Rejected with a reason key; the census was already
    // validated when it was constructed.
    ProtectedExportPlanResult plan(ProtectedExportCensus census);
}
