package dev.calnolix.bootstrap;

import java.util.List;

// How targets are found and what must hold once they are woven.
record WeavePlan<T>(WeavePlan.Targets<T> targets, WeavePlan.PostCheck postCheck) {
    // Resolves and verifies the target classes plus whatever they depend on, building the
    // transformers to register.
    @FunctionalInterface
    interface Targets<T> {
        List<WeaveTarget> create(T target, WeaveSource source) throws Exception;
    }

    // Checked after the targets are woven. Null on pass, otherwise the reason it failed.
    @FunctionalInterface
    interface PostCheck {
        /**
         * Always returns null, so it never fails a weave.
         */
        PostCheck NONE = targets -> null;

        /**
         * Null means pass; any non-null string is the failure reason.
         */
        String unsatisfied(List<WeaveTarget> targets);
    }
}
