package dev.calnolix.core.runtime;

import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.sdk.plugin.WorkBudget;

/** Decides which execution class a piece of plugin work gets. */
@FunctionalInterface
public interface WorkBudgetPolicy {

    /**
     * {@link WorkBudget#LIGHTWEIGHT} runs on the owner's serial lane, {@link WorkBudget#HEAVY} on
     * the shared heavy lane, and {@link WorkBudget#REJECTED} is refused. This runtime has no
     * sidecar host, so {@link WorkBudget#SIDECAR} work is refused as unavailable.
     */
    WorkBudget classify(PluginTask task);
}
