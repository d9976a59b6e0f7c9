package dev.calnolix.bootstrap;

// Describes a transformer-style install: admission, feature name, target resolver, the target
// plan, the bridge factory and the confirmation/withdrawal effects.
record WeaveSpec<T>(
        Admission admission, String feature, TargetResolver<T> resolver,
        WeavePlan<T> plan, BridgeFactory<T> bridge, WeaveEffects<T> effects) {
}
