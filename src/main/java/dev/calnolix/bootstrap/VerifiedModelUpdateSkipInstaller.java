/*
 * Declines the model-update skip hook, supplying only its id and display name to the
 * always-refusing base class.
 */
package dev.calnolix.bootstrap;

/** The model-update skip hook; see {@link UnreviewedRewriteInstaller}. */
final class VerifiedModelUpdateSkipInstaller extends UnreviewedRewriteInstaller {
    static final String HOOK_ID = "cubism.model-update.unchanged-frame-skip";

    VerifiedModelUpdateSkipInstaller(InstallContext context) {
        super(HOOK_ID, "model-update skip");
    }
}
