package dev.calnolix.adapter.cubism.core;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

/**
 * The Live2D Core public API of the running editor, reached through the core slice's verified
 * resolver.
 */
@FunctionalInterface
interface CorePublicApiProvider {

    /**
     * @throws IllegalStateException when the session has no verified core slice
     */
    VerifiedMemberResolver coreResolver();
}
