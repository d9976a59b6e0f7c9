/*
 * Base for hooks that always decline: admits returns false for every context, install throws a
 * refusal naming the feature and hook id, and close has nothing to release because nothing was
 * ever installed. Subclasses only pass their id and display name.
 */
package dev.calnolix.bootstrap;

import java.util.Objects;

/**
 * A declarative hook whose host rewrite has no reviewed record in this tree: no Target names the
 * host method it would change for any reviewed build. It therefore admits no host, exactly as a
 * reviewed hook does on an unknown build, and its contributor reports the refusal; the editor runs
 * on unpatched. The README lists these hooks.
 */
abstract class UnreviewedRewriteInstaller implements VerifiedHookInstaller {
    private final String hookId;
    private final String feature;

    UnreviewedRewriteInstaller(String hookId, String feature) {
        // Both names are required because they are what the refusal message reports.
        this.hookId = Objects.requireNonNull(hookId, "hookId");
        this.feature = Objects.requireNonNull(feature, "feature");
    }

    /** Never: no reviewed build carries a rewrite record for this hook. */
    @Override
    public final boolean admits(InstallContext context) {
        return false;
    }

    @Override
    public final void install() {
        throw new IllegalStateException(feature + " (" + hookId + ") refused: no reviewed rewrite for this build");
    }

    @Override
    public final void close() {
    }
}
