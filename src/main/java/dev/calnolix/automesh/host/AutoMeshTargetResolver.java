package dev.calnolix.automesh.host;

import java.util.List;
import java.util.Optional;

/** Resolves the targets of a funnel invocation from its host arguments. */
@FunctionalInterface
public interface AutoMeshTargetResolver {
    /**
     * There is a single abstract method, so a lambda or method reference can serve as a resolver.
     */
    Optional<List<AutoMeshResolvedTarget>> resolve(AutoMeshFunnel funnel, Object[] arguments);
}
