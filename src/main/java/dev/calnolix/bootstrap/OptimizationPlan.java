package dev.calnolix.bootstrap;

import dev.calnolix.config.NativeOptimizationConfig;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolved user preference + policy state for every declared
 * optimization. Derived capabilities are folded into the preference map.
 */
final class OptimizationPlan {
  /**
   * Marks choices defaulted on from an admitted DERIVED_FROM target, as opposed to
   * "platform-default".
   */
  private static final String SOURCE_DERIVED = "derived-preference";

  private final NativeOptimizationConfig preferences;
  private final RuntimeStartupConfig policy;
  private final Map<Optimization, NativeOptimizationConfig.Choice> choices;
  private final Map<Optimization, Decision> decisions;

  private OptimizationPlan(
      NativeOptimizationConfig preferences,
      RuntimeStartupConfig policy,
      Map<Optimization, NativeOptimizationConfig.Choice> choices,
      Map<Optimization, Decision> decisions) {
    this.preferences = preferences;
    this.policy = policy;
    // The maps are built locally in resolve, so these read-only views stay fixed after
    // construction.
    this.choices = Collections.unmodifiableMap(choices);
    this.decisions = Collections.unmodifiableMap(decisions);
  }

  static OptimizationPlan resolve(NativeOptimizationConfig preferences, RuntimeStartupConfig policy) {
    // Policy is not null-checked and is stored as given.
    Objects.requireNonNull(preferences, "preferences");
    Map<Optimization, NativeOptimizationConfig.Choice> choices = new LinkedHashMap<>();
    Map<Optimization, Decision> decided = new LinkedHashMap<>();
    // Catalog order matters. A relation target later in the list is still undecided (null) here
    // and counts as not installed. DERIVED_FROM and dependency relations on it fail, and CONFLICTS
    // on it pass.
    for (Optimization entry : OptimizationCatalog.all()) {
      // Only non-persisted entries consult the JVM property; persisted entries take the stored
      // preference.
      NativeOptimizationConfig.Choice choice = entry.persisted()
          ? preferences.choice(entry)
          : explicitChoice(entry).orElse(null);
      // Without a persisted or explicit choice, the default follows the
      // DERIVED_FROM relations against what is already decided.
      if (choice == null) choice = derivedChoice(entry, decided);
      choices.put(entry, choice);
      // Must run before the next entry, whose relations read this decision from the same map.
      decided.put(entry, decide(entry, choices.get(entry), decided));
    }
    return new OptimizationPlan(preferences, policy, choices, decided);
  }

  NativeOptimizationConfig preferences() {
    return preferences;
  }

  RuntimeStartupConfig policy() {
    return policy;
  }

  NativeOptimizationConfig.Choice choice(Optimization entry) {
    NativeOptimizationConfig.Choice choice = choices.get(entry);
    if (choice == null) {
      // Reached only for an entry outside the catalog, since resolve puts every catalog entry.
      throw new IllegalArgumentException(
          "Not a declared optimization: " + entry.protocols());
    }
    return choice;
  }

  Decision decision(Optimization entry) {
    Decision decision = decisions.get(entry);
    if (decision == null) {
      throw new IllegalArgumentException(
          "Not a declared optimization: " + entry.protocols());
    }
    return decision;
  }

  boolean admitted(Optimization entry) {
    return decision(entry) instanceof Decision.Install;
  }

  /** The dependency or exclusion that refused the capability, when present. */
  Optional<Decision.Refused> relationRefusal(Optimization entry) {
    // Preference-disabled and config-rejected refusals carry no cause, so they yield empty here.
    return decision(entry) instanceof Decision.Refused refused && refused.cause().isPresent()
        ? Optional.of(refused) : Optional.empty();
  }

  Map<Optimization, Decision> decisions() {
    return decisions;
  }

  /** A JVM property, when present, is an explicit decision. */
  private static Optional<NativeOptimizationConfig.Choice> explicitChoice(Optimization probe) {
    String explicit = System.getProperty(probe.property());
    // Any value other than a case-insensitive "true" becomes an explicit false, not an absent
    // choice.
    return explicit == null
        ? Optional.empty()
        : Optional.of(new NativeOptimizationConfig.Choice(Boolean.parseBoolean(explicit), "jvm-override"));
  }

  /**
   * Default for an optimization without a persisted or explicit preference:
   * enabled when any of its {@link Optimization.Relation.Kind#DERIVED_FROM}
   * targets has already been admitted.
   */
  private static NativeOptimizationConfig.Choice derivedChoice(
      Optimization probe, Map<Optimization, Decision> decided) {
    // Only DERIVED_FROM relations count here. A null (undecided) target never satisfies one.
    boolean derived = probe.relations().stream()
        .anyMatch(relation -> relation.kind() == Optimization.Relation.Kind.DERIVED_FROM
            && satisfies(relation, decided.get(relation.target())));
    return derived
        ? new NativeOptimizationConfig.Choice(true, SOURCE_DERIVED)
        : new NativeOptimizationConfig.Choice(false, "platform-default");
  }

  /** One user preference, checked against its relations, resolved into a decision. */
  private static Decision decide(
      Optimization entry, NativeOptimizationConfig.Choice choice, Map<Optimization, Decision> decided) {
    if (!choice.enabled()) {
      // Only the "invalid-config" source maps to CONFIG_REJECTED; every other disabled source is
      // PREFERENCE_DISABLED.
      boolean rejected = "invalid-config".equals(choice.source());
      return new Decision.Refused(
          rejected ? Decision.CONFIG_REJECTED : Decision.PREFERENCE_DISABLED,
          Optional.empty(),
          Optional.of(choice.source()));
    }
    // DERIVED_FROM never refuses, since it only shapes the default. The first unsatisfied relation
    // in declaration order gives the reason code.
    for (Optimization.Relation relation : entry.relations()) {
      if (relation.kind() == Optimization.Relation.Kind.DERIVED_FROM
          || satisfies(relation, decided.get(relation.target()))) continue;
      return new Decision.Refused(
          relation.reasonCode(), Optional.of(relation), Optional.of(choice.source()));
    }
    return new Decision.Install(choice);
  }

  /** A conflict is satisfied when its target is not installed; any other relation when it is. */
  private static boolean satisfies(Optimization.Relation relation, Decision target) {
    // A null target (not yet decided) counts as not installed.
    boolean admitted = target instanceof Decision.Install;
    return relation.kind() == Optimization.Relation.Kind.CONFLICTS ? !admitted : admitted;
  }

  /**
   * The resolution of one capability's preference and relations: it is
   * either installed or refused.
   */
  sealed interface Decision
      permits Decision.Refused, Decision.Install {
    String CONFIG_REJECTED = "config-rejected";
    String PREFERENCE_DISABLED = "preference-disabled";

    record Install(NativeOptimizationConfig.Choice choice) implements Decision {}

    /** Carries the relation when a dependency/exclusion refused it. */
    record Refused(
        String reasonCode,
        Optional<Optimization.Relation> cause,
        Optional<String> preferenceSource)
        implements Decision {
      public Refused {
        Objects.requireNonNull(reasonCode, "reasonCode");
        Objects.requireNonNull(cause, "cause");
        Objects.requireNonNull(preferenceSource, "preferenceSource");
      }
    }
  }
}
