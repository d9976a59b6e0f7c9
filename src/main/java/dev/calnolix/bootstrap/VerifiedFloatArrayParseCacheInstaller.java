/*
 * Declines the float-array parse cache hook, supplying only its id and display name to the
 * always-refusing base class.
 */
package dev.calnolix.bootstrap;

/** The float-array parse cache hook; see {@link UnreviewedRewriteInstaller}. */
final class VerifiedFloatArrayParseCacheInstaller extends UnreviewedRewriteInstaller {
    static final String HOOK_ID = "cubism.float-array-parse-cache";

    VerifiedFloatArrayParseCacheInstaller(InstallContext context) {
        super(HOOK_ID, "float-array parse cache");
    }
}
