/*
 * Keeps process-wide records of the choice requested for each persisted optimization and the
 * latest outcome reported for each of its protocols, and reduces them to one status per
 * optimization. startup seeds the requested choices from a settings snapshot after clearing
 * earlier state; requested can overwrite a choice, installed records protocol outcomes, and
 * snapshot aggregates them. It also stores a per-field observation string that reads back as
 * not-observed when none was set. Every method that touches the static state holds the class lock.
 */
package dev.calnolix.config;

import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeOptimizationDiagnostics {
    public static final String STATE_PARTIAL = "partial";

    public record Status(NativeOptimizationConfig.Choice choice, String state, String reason) {
    }

    // One optimization can attach several protocols. Per protocol we keep the most
    // recent reported outcome; per optimization we reduce to:
    //   * installed      - every protocol is installed
    //   * partial        - some but not all protocols are installed
    //   * otherwise      - the highest-precedence state among the reports, or
    //                      not-installed when nothing was reported
    // A pending report never replaces an already-installed protocol.
    private static final Map<Optimization, NativeOptimizationConfig.Choice> REQUESTED = new LinkedHashMap<>();
    /**
     * Keyed by protocol name; aggregate reads it through each optimization's protocol list.
     */
    private static final Map<String, Report> REPORTS = new LinkedHashMap<>();

    private record Report(String state, String reason) {
    }

    // Settings snapshot taken at startup.
    private static PerformanceSettingsConfig startup;
    /**
     * An EnumMap keyed by settings field; a field never recorded reads back as not-observed.
     */
    private static final Map<PerformanceSettingsConfig.Field, String> OBSERVED =
            new EnumMap<>(PerformanceSettingsConfig.Field.class);

    /**
     * Everything requested or reported before this call is lost; each persisted optimization then
     * gets a Choice parsed the same way as NativeOptimizationConfig.choice.
     */
    public static synchronized void startup(PerformanceSettingsConfig snapshot) {
        startup = snapshot;
        OBSERVED.clear();
        REQUESTED.clear();
        REPORTS.clear();
        for (Optimization optimization : OptimizationCatalog.persisted()) {
            PerformanceSettingsConfig.Value value =
                    snapshot.value(PerformanceSettingsConfig.Field.forKey(optimization.key()));
            requested(optimization,
                    new NativeOptimizationConfig.Choice(Boolean.parseBoolean(value.value()), value.source()));
        }
    }

    public static synchronized void resetForTesting() {
        startup = null;
        OBSERVED.clear();
        REQUESTED.clear();
        REPORTS.clear();
    }

    public static synchronized PerformanceSettingsConfig startup() {
        return startup;
    }

    public static synchronized void observed(PerformanceSettingsConfig.Field field, String result) {
        OBSERVED.put(field, result);
    }

    public static synchronized String observed(PerformanceSettingsConfig.Field field) {
        return OBSERVED.getOrDefault(field, "not-observed");
    }

    private NativeOptimizationDiagnostics() {
    }

    /**
     * Replaces any earlier choice, including the one seeded by startup, so later snapshots use the
     * latest.
     */
    public static synchronized void requested(Optimization optimization, NativeOptimizationConfig.Choice choice) {
        REQUESTED.put(optimization, choice);
    }

    public static synchronized void installed(String protocol, String state, String reason) {
        // Only protocols belonging to a persisted optimization are tracked.
        if (!surfaces(protocol)) {
            return;
        }
        // Example: installed then pending keeps installed, while failed then pending, or installed
        // then failed, keeps the newer report.
        Report previous = REPORTS.get(protocol);
        if ("pending".equals(state)
                && previous != null && "installed".equals(previous.state())) {
            return;
        }
        REPORTS.put(protocol, new Report(state, reason));
    }

    /**
     * An optimization appears only if a choice was requested or one of its protocols reported;
     * order follows OptimizationCatalog.persisted(), and the returned map is unmodifiable.
     */
    public static synchronized Map<Optimization, Status> snapshot() {
        Map<Optimization, Status> statuses = new LinkedHashMap<>();
        for (Optimization optimization : OptimizationCatalog.persisted()) {
            List<String> protocols = optimization.protocols();
            if (!REQUESTED.containsKey(optimization)
                    && protocols.stream().noneMatch(REPORTS::containsKey)) {
                continue;
            }
            statuses.put(optimization, aggregate(optimization, protocols));
        }
        return Collections.unmodifiableMap(statuses);
    }

    /**
     * True only when the catalog maps the protocol to an optimization that is persisted.
     */
    private static boolean surfaces(String protocol) {
        return OptimizationCatalog.byProtocol(protocol)
                .filter(Optimization::persisted)
                .isPresent();
    }

    /**
     * Counts installed protocols and builds a protocol=reason entry for each one not installed,
     * using not-attempted when it has no report. Example: protocols a and b with only a installed
     * gives partial with reason "b=not-attempted".
     */
    private static Status aggregate(Optimization optimization, List<String> protocols) {
        // Null when protocols reported but no choice was requested for this optimization.
        NativeOptimizationConfig.Choice choice = REQUESTED.get(optimization);
        List<String> notInstalled = new ArrayList<>();
        String installedReason = null;
        int installed = 0;
        for (String protocol : protocols) {
            Report report = REPORTS.get(protocol);
            if (report == null) {
                notInstalled.add(protocol + "=not-attempted");
                continue;
            }
            if ("installed".equals(report.state())) {
                installed++;
                if (installedReason == null) {
                    installedReason = report.reason();
                }
                continue;
            }
            notInstalled.add(protocol + "=" + report.reason());
        }
        // With no protocols, installed == size would hold at zero installs, so this case is
        // answered first.
        if (protocols.isEmpty()) {
            return new Status(choice, "not-installed", defaultReason(choice));
        }
        if (installed == protocols.size()) {
            return new Status(choice, "installed", installedReason);
        }
        if (installed > 0) {
            return new Status(choice, STATE_PARTIAL, String.join(", ", notInstalled));
        }
        return noneInstalled(protocols, choice);
    }

    // Zero protocols installed. failed > not-installed > pending, and a disabled
    // preference is reported as the reason whenever some report exists.
    private static Status noneInstalled(List<String> protocols, NativeOptimizationConfig.Choice choice) {
        Report reported = null;
        for (String protocol : protocols) {
            Report report = REPORTS.get(protocol);
            // Strict comparison keeps the first protocol among equal precedence; an unknown state
            // ranks 0 but still beats having no report, shown as -1. Example: pending then failed
            // selects failed.
            if (report != null && precedence(report.state()) > (reported == null ? -1 : precedence(reported.state()))) {
                reported = report;
            }
        }
        if (reported == null) {
            return new Status(choice, "not-installed", defaultReason(choice));
        }
        // Example: reports pending and failed with the preference disabled give state failed with
        // reason preference-disabled.
        String reason = choice != null && !choice.enabled() ? "preference-disabled" : reported.reason();
        return new Status(choice, reported.state(), reason);
    }

    private static int precedence(String state) {
        return switch (state) {
            case "pending" -> 1;
            case "not-installed" -> 2;
            case "failed" -> 3;
            default -> 0;
        };
    }

    /**
     * A missing choice is treated like an enabled one.
     */
    private static String defaultReason(NativeOptimizationConfig.Choice choice) {
        return choice == null || choice.enabled() ? "not-attempted" : "preference-disabled";
    }
}
