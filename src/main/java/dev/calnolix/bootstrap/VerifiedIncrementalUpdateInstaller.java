/*
 * Declines the incremental model update hook, supplying only its id and display name to the
 * always-refusing base class.
 */
package dev.calnolix.bootstrap;

/** The incremental model update hook; see {@link UnreviewedRewriteInstaller}. */
final class VerifiedIncrementalUpdateInstaller extends UnreviewedRewriteInstaller {
    static final String HOOK_ID = "cubism.model-update.incremental";

    VerifiedIncrementalUpdateInstaller(InstallContext context) {
        super(HOOK_ID, "incremental model update");
    }
}
