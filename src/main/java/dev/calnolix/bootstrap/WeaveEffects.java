package dev.calnolix.bootstrap;

// Hooks around a weave's confirmation and withdrawal. No-op by default.
interface WeaveEffects<T> {
    static <T> WeaveEffects<T> none() {
        // Returns a fresh instance with no overrides on every call.
        return new WeaveEffects<>() {};
    }

    // Called once the hook is confirmed.
    default void confirmed(VerifiedInstall<T> hook) throws Exception {
    }

    // Called when the hook is withdrawn.
    default void withdrawn(VerifiedInstall<T> hook) {
    }
}
