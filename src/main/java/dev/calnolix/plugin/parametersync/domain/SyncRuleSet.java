/*
 * Mutable set of synchronized parameter IDs for one model, with a global enable switch and a flag
 * recording local changes. Mutators such as setSynchronized, setAllSynchronized and clear set that
 * flag. Once it is set, applyLoadedState refuses to overwrite, so state loaded later does not
 * discard local edits. Rule queries derive a single SyncRule containing every ID, the same way
 * ParameterSyncData.rules() does. Most methods synchronize on the instance to guard the set.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Thread-safe runtime synchronized-parameter set for one model.
 */
public final class SyncRuleSet {

    /**
     * Read and written only under the instance lock; stores stripped IDs in insertion order.
     */
    private final Set<String> synchronizedIds = new LinkedHashSet<>();
    private volatile boolean globalEnabled = true;
    /**
     * No method here resets it to false, so once set, later loads are always refused.
     */
    private volatile boolean locallyModified = false;

    public SyncRuleSet() { }

    /**
     * Filling the set here does not count as a local change.
     */
    public SyncRuleSet(Set<String> initialIds, boolean globalEnabled) {
        if (initialIds != null) {
            for (String id : initialIds) {
                if (id != null && !id.isBlank()) {
                    this.synchronizedIds.add(id.strip());
                }
            }
        }
        this.globalEnabled = globalEnabled;
    }

    public synchronized boolean isGlobalEnabled() {
        return globalEnabled;
    }

    public synchronized void setGlobalEnabled(boolean enabled) {
        this.globalEnabled = enabled;
    }

    public boolean isLocallyModified() {
        return locallyModified;
    }

    /**
     * Replaces the set with loaded state unless it has already been modified locally.
     */
    public synchronized boolean applyLoadedState(Set<String> ids, boolean globalEnabled) {
        // false tells the caller the loaded state was ignored.
        if (locallyModified) {
            return false;
        }
        synchronizedIds.clear();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.isBlank()) {
                    synchronizedIds.add(id.strip());
                }
            }
        }
        this.globalEnabled = globalEnabled;
        return true;
    }

    public void markLocallyModified() {
        this.locallyModified = true;
    }

    public synchronized Set<String> synchronizedIds() {
        // An immutable snapshot; Set.copyOf does not keep the insertion order.
        return Set.copyOf(synchronizedIds);
    }

    public synchronized int synchronizedCount() {
        return synchronizedIds.size();
    }

    public synchronized boolean isSynchronized(String parameterId) {
        // While globally disabled, every ID reports as not synchronized, even if it is in the set.
        if (parameterId == null || !globalEnabled) return false;
        return synchronizedIds.contains(parameterId.strip());
    }

    public synchronized void setSynchronized(String parameterId, boolean sync) {
        Objects.requireNonNull(parameterId, "parameterId");
        this.locallyModified = true;
        String clean = parameterId.strip();
        if (sync) {
            // Adding an ID already present or removing an absent one changes nothing but still
            // marks the set as modified.
            synchronizedIds.add(clean);
        } else {
            synchronizedIds.remove(clean);
        }
    }

    public synchronized void setAllSynchronized(Set<String> ids) {
        this.locallyModified = true;
        synchronizedIds.clear();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.isBlank()) {
                    synchronizedIds.add(id.strip());
                }
            }
        }
    }

    public synchronized void clear() {
        this.locallyModified = true;
        synchronizedIds.clear();
    }

    public synchronized boolean isEmpty() {
        return synchronizedIds.isEmpty();
    }

    public synchronized List<SyncRule> allRules() {
        if (synchronizedIds.size() < 2) return List.of();
        // Builds one group from every ID in insertion order, enabled or disabled as a whole by the
        // global switch.
        return List.of(SyncRule.of(new ArrayList<>(synchronizedIds)).withEnabled(globalEnabled));
    }

    public synchronized void addOrUpdate(SyncRule rule) {
        if (rule != null) {
            // Adds IDs but never removes them, and a disabled rule does not switch the global
            // state off.
            synchronizedIds.addAll(rule.memberIds());
            if (rule.enabled()) globalEnabled = true;
        }
    }

    /**
     * ruleId is not consulted, and the result is always true.
     */
    public synchronized boolean removeRule(String ruleId) {
        // Groups are represented by synchronizedIds, so removing one group clears selection.
        clear();
        return true;
    }

    public synchronized int size() {
        return synchronizedIds.size();
    }

    public List<SyncRule> findActiveRulesForParameter(String parameterId) {
        // Returns the single group only when this ID is active and at least two IDs exist to form
        // it.
        if (isSynchronized(parameterId) && synchronizedIds.size() >= 2) {
            return allRules();
        }
        return List.of();
    }

    public List<SyncRule> findActiveRulesForSource(String parameterId) {
        return findActiveRulesForParameter(parameterId);
    }
}
