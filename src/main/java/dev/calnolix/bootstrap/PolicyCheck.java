package dev.calnolix.bootstrap;

import dev.calnolix.config.RuntimeStartupConfig;

/**
 * How a gated hook is admitted against the startup policy.
 */
enum PolicyCheck {
  /** Admitted only when the policy exists and enables the hook. */
  REQUIRED,
  /** Admitted without consulting the policy. */
  SKIP;

  boolean admits(RuntimeStartupConfig policy, String hookId) {
    return switch (this) {
      // A null policy refuses every REQUIRED hook instead of throwing.
      case REQUIRED -> policy != null && policy.hookEnabled(hookId);
      case SKIP -> true;
    };
  }
}
