/*
 * Models three immediate answers to a dispatch: nobody handled it (the single UNHANDLED constant),
 * it was refused with a reason code and message, or it started a Run. A Run's completion stage
 * later yields a DispatchResult, and the Run can be asked to cancel.
 */
package dev.calnolix.automesh;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

/** Synchronous acknowledgement; completion owns only work that was actually accepted. */
public sealed interface DispatchOutcome permits DispatchOutcome.Unhandled,
    DispatchOutcome.Refused, DispatchOutcome.Started {
  DispatchOutcome UNHANDLED = Unhandled.INSTANCE;

  enum Unhandled implements DispatchOutcome { INSTANCE }

  record Refused(String reasonCode, String message) implements DispatchOutcome {
    public Refused {
      reasonCode = Objects.requireNonNull(reasonCode, "reasonCode");
      message = Objects.requireNonNull(message, "message");
    }
  }

  record Started(Run run) implements DispatchOutcome {
    public Started { Objects.requireNonNull(run, "run"); }
  }

  interface Run {
    CompletionStage<DispatchResult> completion();
    boolean cancel();
  }
}
